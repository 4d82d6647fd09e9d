/*
 * Resumes the controller's thread whenever any observed object sends a notification, and holds the
 * names of the current application, subflow and element. The three names start as empty strings
 * and change only through their setters.
 */
package com.lanrenor.server.debugger;

import com.lanrenor.server.controller.Controller;

import java.util.Observable;
import java.util.Observer;

public class SuspendedThread implements Observer {

	Controller controller = null;
	
	private String currentElementName = "";
	private String currentSubflowName = "";
	private String currentApplicationName = "";
	
	public SuspendedThread(Controller controller) {
		this.controller = controller;
	}
	
	/**
	 * Both the Observable and the argument are ignored, so every notification resumes the thread,
	 * whatever its source or payload.
	 */
	public void update(Observable o, Object arg) {
		controller.resumeThread();
	}

	public String getCurrentElementName() {
		return currentElementName;
	}

	public void setCurrentElementName(String currentElementName) {
		this.currentElementName = currentElementName;
	}

	public String getCurrentSubflowName() {
		return currentSubflowName;
	}

	public void setCurrentSubflowName(String currentSubflowName) {
		this.currentSubflowName = currentSubflowName;
	}

	public String getCurrentApplicationName() {
		return currentApplicationName;
	}

	public void setCurrentApplicationName(String currentApplicationName) {
		this.currentApplicationName = currentApplicationName;
	}
}
