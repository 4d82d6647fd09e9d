/*
 * Builds and sends one MIME email from an action element's settings. doAction first resolves a
 * JNDI mail Session through getMailSession, then reads the settings and checks that a body and a
 * sender are present. It then adds recipients from direct address settings and from session-held
 * ResultSetLists, attaches readable files and calls Transport.send. A bad recipient or attachment
 * is logged and skipped, so the rest still go out. A missing body or sender, or a
 * MessagingException, logs a warning and sends nothing; JNDI lookup failures propagate as
 * LanrenorException.
 */
package com.lanrenor.server.action.email;

import com.lanrenor.core.util.Assert;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.action.database.ResultSetList;
import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ActionElementConfig;

import java.io.File;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EmailActionUtil {	
	
	/**
	 * Each key must equal the key declared in EmailAction.getSettings. TO, CC and BCC also serve
	 * as the type tag that addRecipients passes to getMessageRecipientType.
	 */
	private static final String JNDI_NAME = "jndiName";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String TO_LIST = "toList";
	private static final String CC = "cc";
	private static final String CC_LIST = "ccList";
	private static final String BCC = "bcc";
	private static final String BCC_LIST = "bccList";
	private static final String ATTACHMENT = "attachment";
	private static final String SUBJECT = "subject";
	private static final String MESSAGE_BODY = "messageBody";
	
	private static final String FROM_REQUIRED_ERROR = "From email needs to be specified.";
	/**
	 * This text is appended right after the address in warnings, which is why it starts with a
	 * space.
	 */
	private static final String DESTINATION_EMAIL_ERROR = " is invalid. Email will not be sent to that address.";
	
	private static final String MESSAGE_BODY_REQUIRED_ERROR = "Message body is empty.";
	
	
	/**
	 * Returns the mail Session bound under the JNDI name. Any lookup failure is raised as an
	 * LanrenorException, so doAction never runs with a missing session.
	 */
	private static Session getMailSession( String jndiName ) throws LanrenorException {
		Session session = null;
		Context initCtx = null;
		
		// Lookup the data source by jndi name
		try {			
			initCtx = new InitialContext();			
		}
		catch ( NamingException ne ) {
			throw new LanrenorException( ne.toString(), ne );
		}
		
		// The lookup path depends on the value from Controller.getAppServer. Value 1 tries 'mail/'
		// plus the name under java:comp/env and falls back to 'java:/' plus the name. Values 2 and
		// 3 look up the bare name.
		int appServer = Controller.getAppServer();
		switch ( appServer ) {
			case 1:
				Context envCtx = null;
				
				try {
					envCtx = (Context)initCtx.lookup( "java:comp/env" );
				}
				catch ( NamingException ne ) {
					throw new LanrenorException( ne.toString(), ne );
				}
				
		
				try {
					// Check this first in case they use prepend mail to the name
					session = (Session)envCtx.lookup( "mail/" + jndiName );
				}
				catch ( NamingException ne ) {
					
					try {
						// Check and see if it is outside the enterprise app
						session = (Session)initCtx.lookup( "java:/" + jndiName );
					}
					catch ( NamingException ne2 ) {
						throw new LanrenorException( "There was a problem looking up the JNDI data source '" + jndiName +
							"'.", ne2 );
					}
				}
				break;
			case 2:
			case 3:
				try {
					session = (Session)initCtx.lookup( jndiName );
				} catch ( NamingException ne ) {
					throw new LanrenorException( ne.toString(), ne );
				}
				break;
			default:
				Assert.fail( "Unsupported application server type for database logging: " + appServer );
		}		
		
		// Verify the datasource
		if ( session ==  null) { 
			// This is reached if a lookup returned null, or if Assert.fail in the default branch
			// returned without throwing.
			throw new LanrenorException( "Could not look up a data source using the JNDI name '" + jndiName + "'." );
		}
		
		return session;
	}

	public static void doAction(String name, ActionElementData actionData) throws LanrenorException 
	{						
		ActionElementConfig config = actionData.getActionElementConfig();
	
		String jndiName = config.getSettingValue( JNDI_NAME, actionData );
		
		// The lookup runs before the try block, so its failure propagates as LanrenorException
		// instead of being logged like a MessagingException.
		Session session = getMailSession( jndiName );		
		
		try {
			// The multi-value settings may each hold several entries, while the *List settings
			// name session variables.
			String[] to = config.getSettingValues(TO, actionData);
			String toList = config.getSettingValue(TO_LIST, actionData);
			String from = config.getSettingValue(FROM, actionData);
			String[] cc = config.getSettingValues(CC, actionData);
			String ccList = config.getSettingValue(CC_LIST, actionData);
			String[] bcc = config.getSettingValues(BCC, actionData);
			String bccList = config.getSettingValue(BCC_LIST, actionData);		
			String subject = config.getSettingValue(SUBJECT, actionData);
			String messageBody = config.getSettingValue(MESSAGE_BODY, actionData);		
			String[] attachment = config.getSettingValues(ATTACHMENT, actionData);	
			
			
			session.setDebug(false);

			// An empty or missing body ends the action before any message is built. Only a warning
			// is logged and the caller sees a normal return.
			if (messageBody == null || "".equals(messageBody) ) {
				actionData.logWarning(MESSAGE_BODY_REQUIRED_ERROR);
				return;
			}
			
			// create a new message
			MimeMessage message = new MimeMessage(session);
			
			// setup sender address
			if(from != null && !"".equals(from)) {
				// The sender must pass both validateEmail and InternetAddress parsing. Failing
				// either ends the action without sending, whereas bad recipients are skipped one
				// at a time.
				if(validateEmail(from)) {
					try {
						message.setFrom(new InternetAddress(from));
					} catch (AddressException e) {
						actionData.logWarning("From field set to: " + from + " but it caused exception: " + e.getMessage() + ". No email will be sent");
						return;
					}
				} else {
					actionData.logWarning("From field set to: " + from + " but it is not a valid email address. No email will be sent");
					return;
				}
			} else {
				actionData.logWarning(FROM_REQUIRED_ERROR);
				return;		
			}
			
			//setup to recipients
			if((to != null) && (to.length > 0)) {
				addRecipients(message, TO, to, actionData);
			}
			if((toList != null) && !("".equals(toList))) {
				addRecipients(message, TO, toList, actionData);
			}
			
			//setup cc recipients
			if((cc != null) && (cc.length > 0)) {
				addRecipients(message, CC, cc, actionData);				
			}
			if((ccList != null) && !("".equals(ccList))) {
				addRecipients(message, CC, ccList, actionData);				
			}
			
			//setup bcc recipients
			if((bcc != null) && (bcc.length > 0)) {
				addRecipients(message, BCC, bcc, actionData);				
			}
			if((bccList != null) && !("".equals(bccList))) {
				addRecipients(message, BCC, bccList, actionData);				
			}
			
			//add subject for message
			if(subject != null && !"".equals(subject)) {
				message.setSubject(subject);
			}
		
			// add sections of message and attachments
			if((attachment != null) && (attachment.length > 0)) {
				// With attachments, the body becomes the first part of a multipart. The message
				// stays multipart even if no file could be read.
				addMessageContent(attachment, message, messageBody, actionData);				
			} else {				
				message.setText(messageBody);
			}
					
			// set header fields
			message.setHeader("X-Mailer", "Cisco Unified CVP VXML Server");
			message.setSentDate(new Date());
				
			// send the thing off
			Transport.send(message);		
	
		} catch (MessagingException e) {
			// This covers subject, content and sending. Reaching here means nothing was sent.
			actionData.logWarning("A messaging error occured: " + e.getMessage() + ".  Email will not be sent");
		} 
		
	}
	
	private static void addRecipients(Message msg, String type, String[] list, ActionElementData actionData) 
	{		
		for(int i = 0; i < list.length; i++) {
			if(validateEmail(list[i])) {
				try {
					msg.addRecipients(getMessageRecipientType(type), javax.mail.internet.InternetAddress.parse(list[i], false));
				} catch (AddressException e) {
					actionData.logWarning(type + " address set to: " + list[i] + DESTINATION_EMAIL_ERROR);					
				} catch (MessagingException e) {
					actionData.logWarning(type + " address set to: " + list[i] + " caused a messaging exception: " + e.getMessage() + ". Email will not be sent to this address.");
				}				
			} else {
				actionData.logWarning(type + " address set to: " + list[i] + DESTINATION_EMAIL_ERROR);			
			}			
		}		
	}
	
	/**
	 * Adds the addresses held in the first column of the ResultSetList stored
	 * in session data under the given key.
	 */
	private static void addRecipients(Message msg, String type, String key, ActionElementData actionData) 
	{
		// A missing key gives null, which only produces the warning below.
		ResultSetList list = (ResultSetList)actionData.getSessionData(key);
		
		// A null list or one with zero columns adds no recipients from this source and logs one
		// warning.
		if((list != null) && (list.getNumColumns() != 0)) {
		
			if(list.getNumColumns() > 1) {
				actionData.logWarning("WARNING: ResultSetList provided by key " + key + " has more then one column. Only the first one will be used for " + type);
			}
			
			for(int i = 0; i < list.getNumRows(); i++) {
				String email = list.getValue(0, i);				
				if(validateEmail(email)) {
					try {
						msg.addRecipients(getMessageRecipientType(type), javax.mail.internet.InternetAddress.parse(email, false));
					} catch (AddressException e) {
						actionData.logWarning(type + " address set to: " + email + DESTINATION_EMAIL_ERROR);							
					} catch (MessagingException e) {
						actionData.logWarning(type + " address set to: " + email + " caused a messaging exception: " + e.getMessage() + ". Email will not be sent to this address.");
					}
					
				} else {
					actionData.logWarning(type + " address set to: " + email + DESTINATION_EMAIL_ERROR);
				}
			}	
		
		} else {
			actionData.logWarning("ResultSetList provided by key " + key + " is not valid for " + type);
		}		
	}
	
	/**
	 * Replaces the message content with a multipart: the body text first, then one part per
	 * readable file. An unreadable path or a failing part is logged and left out, and the send
	 * still goes ahead.
	 */
	private static void addMessageContent(String [] attachments, MimeMessage msg, String messageBody, ActionElementData actionData) throws MessagingException 
	{		
		    Multipart mp = new MimeMultipart();
		    
		    //Message text part
		    MimeBodyPart part1 = new MimeBodyPart();		    
		    part1.setText(messageBody);
		    mp.addBodyPart(part1);
		    
		    //Add attachments
		    for(int i = 0; i < attachments.length; i++) {
		    	try {
			    	MimeBodyPart fpart = new MimeBodyPart();
			    	File file = new File(attachments[i]);
			    	if(file.canRead()) {
			    		FileDataSource fds = new FileDataSource(attachments[i]);
				   		fpart.setDataHandler(new DataHandler(fds));
				   		// Keeps only the text after the last platform separator as the attachment
				   		// name. With '/' as separator, '/var/files/report.pdf' gives 'report.pdf'.
				   		// A path with no separator gives lastIndexOf -1, so substring(0) keeps the
				   		// whole path.
				   		fpart.setFileName(attachments[i].substring(attachments[i].lastIndexOf(File.separator) + 1));
				   		mp.addBodyPart(fpart);
			    	} else {
			    		actionData.logWarning("Error occured adding attachment " + attachments[i] + ". It could not be read.");
			    	}
			   		
		    	} catch (MessagingException e) {
		    		actionData.logWarning("Error occured adding attachment " + attachments[i]+": " + e.getMessage());
		    	}
		    }
		    
		    msg.setContent(mp);		    
	}

	
	/**
	 * Maps the TO, CC and BCC key constants to JavaMail recipient types and returns null for any
	 * other string. Callers pass only those three constants.
	 */
	private static Message.RecipientType getMessageRecipientType(String type) {
		if(type.equals(CC))
		{
			return Message.RecipientType.CC;

		}
		else if(type.equals(BCC))
		{
			return Message.RecipientType.BCC;
		}
		else if(type.equals(TO))
		{
			return Message.RecipientType.TO;
		}
		
		return null;
		
	}
	
	/**
	 * Loose check: the address only has to contain a '.' and an '@'.
	 */
	private static boolean validateEmail(String email) {
        
		// Only checks that a '.' and an '@' are present, in any order. 'x@y' fails for lack of a
		// '.', while '@.' passes.
		if ((email != null) && (!"".equals(email))) {			
			if( ((email.indexOf(".") >= 0) && (email.indexOf("@") >= 0)) ) {				
				return true;				        			
			} else {				
				return false;
			}			
		} else {
			return false;
		}       
    }
}
