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

/**
 * Utility class for EmailAction
 */
public class EmailActionUtil {
	
	private static final String UTF_8 = "UTF-8";

    /**
     * JNDI Name
     */
    private static final String JNDI_NAME = "jndiName"; //$NON-NLS-1$
    
    /**
     *  From
     */
    private static final String FROM = "from"; //$NON-NLS-1$
    
    /**
     *  To
     */
    private static final String TO = "to"; //$NON-NLS-1$
    
    /**
     *  To List
     */
    private static final String TO_LIST = "toList"; //$NON-NLS-1$
    
    /**
     *  CC
     */
    private static final String CC = "cc"; //$NON-NLS-1$

    /**
     *  CC List
     */
    private static final String CC_LIST = "ccList"; //$NON-NLS-1$

    /**
     *  BCC
     */
    private static final String BCC = "bcc"; //$NON-NLS-1$
    
    /**
     *  BCC List
     */
    private static final String BCC_LIST = "bccList"; //$NON-NLS-1$
    
    /**
     *  Attachment
     */
    private static final String ATTACHMENT = "attachment"; //$NON-NLS-1$
    
    /**
     *  Subject
     */
    private static final String SUBJECT = "subject"; //$NON-NLS-1$
    
    /**
     *  Message Body
     */
    private static final String MESSAGE_BODY = "messageBody"; //$NON-NLS-1$

    /**
     *  From setting required error text
     */
    private static final String FROM_REQUIRED_ERROR = 
                            "From email needs to be specified."; //$NON-NLS-1$

    /**
     *  Destination email invalid error text
     */
    private static final String DESTINATION_EMAIL_ERROR = 
                            " is invalid. Email will not be sent to that address."; //$NON-NLS-1$

    /**
     *  Message body setting required error text
     */
    private static final String MESSAGE_BODY_REQUIRED_ERROR = 
                            "Message body is empty."; //$NON-NLS-1$

    

    /**
     * Gets mail session using the JNDI name.
     *
     * @param jndiName JNDI name
     * @return a mail source
     */
    private static Session getMailSession(String jndiName) throws LanrenorException {
        // Stays null only if the server type is unsupported and Assert.fail returns; the null
        // check below then reports the failed lookup.
        Session session = null;
        Context initCtx = null;
        try {
            // Obtain the initial JNDI context
            initCtx = new InitialContext();
        } catch (NamingException ne) {
            throw new LanrenorException(ne.toString(), ne);
        }

        // Lookup the data source using the JNDI name
        int appServer = Controller.getAppServer();
        // Server type 1 resolves names under "java:comp/env" as "mail/<name>" first, and only on
        // failure tries "java:/<name>"; a failure of the second lookup is the one reported.
        if (appServer == 1) {
            // Look up in the environment context first, then fall back to the "java:/" namespace.
            Context envCtx = null;
            try {
                envCtx = (Context) initCtx.lookup("java:comp/env"); //$NON-NLS-1$
            } catch (NamingException ne) {
                throw new LanrenorException(ne.toString(), ne);
            }
            try {
                session = (Session) envCtx.lookup("mail/" + jndiName); //$NON-NLS-1$
            } catch (NamingException ne) {
                try {
                    session = (Session) initCtx.lookup("java:/" + jndiName); //$NON-NLS-1$
                } catch (NamingException ne2) {
                    throw new LanrenorException("There was a problem looking up the " + //$NON-NLS-1$
                            "JNDI data source '" + jndiName + "'.", ne2); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } else if (appServer == 2 ||
                appServer == 3) {
            // Assume the JNDI name is the fully qualified name so lookup in the
            // initial context.
            try {
                // Types 2 and 3 use the configured name as given, so it must already be the full
                // JNDI name.
                session = (Session) initCtx.lookup(jndiName);
            } catch (NamingException ne) {
                throw new LanrenorException(ne.toString(), ne);
            }
        } else {
            Assert.fail("Unsupported application server type for database " + //$NON-NLS-1$
                    "logging: " + appServer); //$NON-NLS-1$
        }
        // A binding can exist yet hold null, so a successful lookup does not by itself guarantee a
        // session.
        if (session == null) {
            throw new LanrenorException("Could not look up a data source using " + //$NON-NLS-1$
                    "the JNDI name '" + jndiName + "'."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return session;
    }

    /**
     * Executes the sending of an email.
     * @param name name of the action element
     * @param actionData thread safe session data for an action element
     * @throws LanrenorException
     *            for Lanrenor-related errors
     */
    public static void doAction(String name, ActionElementData actionData) throws LanrenorException {
    	
    	ActionElementConfig config = actionData.getActionElementConfig();
    	// Get the name of the JNDI data source from the config.xml
        String jndiName = config.getSettingValue(JNDI_NAME,
        		actionData);
		    	
        // A failed lookup throws LanrenorException to the caller; every later failure is only logged
        // as a warning.
        Session session = getMailSession(jndiName);
        
        // From here on, MessagingException is logged and the email is dropped rather than thrown,
        // so a send failure never stops the call flow.
        try {
        	
        	String[] to = config.getSettingValues(TO, actionData);
        	
        	String toList = config.getSettingValue(TO_LIST, actionData);
        	
        	String from = config.getSettingValue(FROM, actionData);
        	
        	String[] cc	= config.getSettingValues(CC, actionData);
        	
        	String ccList = config.getSettingValue(CC_LIST, actionData);

        	String[] bcc = config.getSettingValues(BCC, actionData);
        	
        	String bccList = config.getSettingValue(BCC_LIST, actionData);

        	String subject = config.getSettingValue(SUBJECT, actionData);

        	String messageBody = config.getSettingValue(MESSAGE_BODY, actionData);

        	String[] attachment = config.getSettingValues(ATTACHMENT, actionData);
	
	        session.setDebug(false);
    
	        if (messageBody == null || "".equals(messageBody)) { //$NON-NLS-1$
	        	actionData.logWarning(MESSAGE_BODY_REQUIRED_ERROR);
	        	return;
	        }

        	// The message is built before the sender check, but it is dropped without sending when
        	// any sender check below returns.
        	MimeMessage msg = new MimeMessage(session);
		    
		    // A missing, badly formed or unparseable sender ends the action with a warning and
		    // nothing is sent.
		    if (from == null || from.equals("")) { //$NON-NLS-1$
		    	actionData.logWarning(FROM_REQUIRED_ERROR);
		    	return;
		    } else if (!validateEmail(from)) {
		    	actionData.logWarning("From field set to: " + from + " but it is not a valid email "
						+ "address. No email will be sent");
		    	return;
		    } else {
		    	// set the from email address
				InternetAddress address = null;
		    	try {
		    		address = new InternetAddress(from);
					msg.setFrom(address);
				} catch (AddressException e) {
					actionData.logWarning("From field set to: " + from + " but it caused exception: "
							+ e.getMessage() + ". No email will be sent");		
					return;
				}
		    }
		    
		    // set the to list
		    if (to != null && to.length > 0) {
                // Each recipient kind can come both from the setting values and from a list stored
                // in session data under the named key; the two are merged onto the same header.
                addRecipients(msg, TO, to, actionData);
		    }
		    if (toList != null && !toList.equals("")) { //$NON-NLS-1$;
		    	addRecipients (msg, TO, toList, actionData);
            }

		    // set the cc list
		    if (cc != null && cc.length > 0) {
		    	addRecipients(msg, CC, cc, actionData);
		    }
		    if (ccList != null && !ccList.equals("")) { //$NON-NLS-1$;
		    	addRecipients(msg, CC, ccList, actionData);
            }

		    // set the bcc list
		    if (bcc != null && bcc.length > 0) {
		    	addRecipients(msg, BCC, bcc, actionData);
		    }
		    if (bccList != null && !bccList.equals("")) { //$NON-NLS-1$;
		    	addRecipients(msg, BCC, bccList, actionData);
            }
		    
		    // Set subject
		    if(subject != null && !subject.equals("")) {
		    	msg.setSubject(subject, UTF_8);
		    }
	
		    // With attachments the body becomes one part of a multipart message; without them it
		    // is set as plain text.
		    if(attachment != null && attachment.length > 0) {
		    	addMessageContent(attachment, msg, messageBody, actionData); 
		    } else {
		    	msg.setText(messageBody, UTF_8);
		    }
	        
	        msg.setHeader("X-Mailer", "Cisco Unified CVP VXML Server"); //$NON-NLS-1$
	        msg.setSentDate(new java.util.Date());
	        // Sending goes ahead even when every recipient was rejected above; the transport then
	        // raises MessagingException, which is logged below.
	        Transport.send(msg);
	        
        } catch (MessagingException e) {
        	actionData.logWarning("A messaging error occured: " 
        			+ e.getMessage() + "."
        			+ "  Email will not be sent");
        }
    }
    
    /**
     * Builds the recipient list from a list of addresses.
     * @param msg message to add the recipients to
     * @param type type of address to contain in a Message.RecipientType
     * @param list list of addresses as an array
     * @param actionData thread safe session data for an action element
     */
    private static void addRecipients(Message msg, String type, 
    						String[] list, ActionElementData actionData) {
	    // Each address is checked and added on its own, so one bad entry is logged and skipped
	    // without losing the others.
	    for (int i = 0; i < list.length; i++) {
	    	if (validateEmail(list[i])) {
	    		try {
	    			msg.addRecipients(getMessageRecipientType(type), 
					 		InternetAddress.parse(list[i], false));
	    		} catch (AddressException e) {
	    			actionData.logWarning(type + " address set to: " + list[i] 
	    						+ " is invalid. Email will not be sent to that address.");
				} catch (MessagingException e) {
	    			actionData.logWarning(type + " address set to: " + list[i] 
	    					+ " caused a messaging exception: " + e.getMessage()
	    					+ ". Email will not be sent to this address.");
				}
	    	} else {
	    		actionData.logWarning(type + " address set to: " + list[i] 
	    				+ " is invalid. Email will not be sent to that address.");
	    	}
	    }
    }
    
    /**
     * Builds the recipient list from a list of addresses.
     * @param msg message to add the recipients to
     * @param type type of address to contain in a Message.RecipientType
     * @param key session data key containing a ResultSetList with a list of emails
     * @param actionData thread safe session data for an action element
     */
    private static void addRecipients(Message msg, String type, 
    						String key, ActionElementData actionData) {
    	// The key names a session data entry holding a ResultSetList, not an address; any other
    	// object type throws ClassCastException.
    	ResultSetList list = (ResultSetList)actionData.getSessionData(key);
    	if (list != null && list.getNumColumns() != 0) {
    		if (list.getNumColumns() > 1) {
    			actionData.logWarning("WARNING: ResultSetList provided by key "
    				+ key + " has more then one column. Only the first one will be used for " + type);
    		}
    		// Only column 0 of each row is read; extra columns are ignored after the warning
    		// above.
    		for (int i = 0; i < list.getNumRows(); i++) {
    			String email = list.getValue(0, i);
    			if (validateEmail(email)) {
		    		try {
		    			msg.addRecipients(getMessageRecipientType(type), 
						 		InternetAddress.parse(email, false));
		    		} catch (AddressException e) {
		    			actionData.logWarning(type + " address set to: " + email 
		    						+ " is invalid. Email will not be sent to that address.");
					} catch (MessagingException e) {
		    			actionData.logWarning(type + " address set to: " + email 
		    					+ " caused a messaging exception: " + e.getMessage()
		    					+ ". Email will not be sent to this address.");
					}
		    	} else {
		    		actionData.logWarning(type + " address set to: " + email 
		    				+ " is invalid. Email will not be sent to that address.");
		    	}
    		}
    	} else {
    		actionData.logWarning("ResultSetList provided by key " + key 
    									+ " is not valid for " + type);
    	}
    }
    
    /**
     * Builds the message and add attachments
     * @param attachments list of attachments
     * @param msg message
     * @param messageBody message body
     * @param actionData thread safe session data for an action element
     * @throws MessagingException if an error occurs in setting the message or adding attachments 
     */
    private static void addMessageContent(String[] attachments, MimeMessage msg, String messageBody, ActionElementData actionData) throws MessagingException {
	    // Create attachment(s).
	    Multipart mp = new MimeMultipart();
	    
	    // Create mailbody.
	    MimeBodyPart part1 = new MimeBodyPart();
	    
	    // The body is always the first part, ahead of every attachment.
	    part1.setText(messageBody, UTF_8);
	    mp.addBodyPart(part1); 
	    
		for (int i = 0; i < attachments.length; i++) {
			try {
				MimeBodyPart fpart = new MimeBodyPart();
				File file = new File(attachments[i]);
				// An unreadable or missing file is skipped with a warning, and the email is still
				// sent with the remaining parts.
				if (file.canRead()) {
					FileDataSource fds = new FileDataSource(attachments[i]);
					fpart.setDataHandler(new DataHandler(fds));
					// The attachment name is the text after the last platform separator, e.g.
					// "/tmp/r.pdf" gives "r.pdf"; with no separator, lastIndexOf gives -1 and the
					// whole path is kept.
					fpart.setFileName(attachments[i].substring(attachments[i].lastIndexOf(File.separator)+1));
					mp.addBodyPart(fpart);
				} else {
					actionData.logWarning("Error occured adding attachment " 
							+ attachments[i] 
							+ ". It could not be read.");
				}
			} catch (MessagingException e) {
				actionData.logWarning("Error occured adding attachment " 
						+ attachments[i] + ": " 
						+ e.getMessage());
			}
		}
		
		msg.setContent(mp,"text/html;UTF-8");
    }
    
    /**
     * Returns the RecipientType for a String type.
     * @param type RecipientType in a string format
     * @return a RecipientType
     */
    private static Message.RecipientType getMessageRecipientType (String type) {
    	if (type.equals(CC)) {
    		return Message.RecipientType.CC;
    	}
    	if (type.equals(BCC)) {
    		return Message.RecipientType.BCC;
    	}
    	if (type.equals(TO)) {
    		return Message.RecipientType.TO;
    	}
    	// Reached for any type other than the three constants; callers pass only TO, CC or BCC.
    	return null;
    }
    
    /**
     * Validates an email address.
     * @param email address to validate
     * @return true if the email address is valid; false otherwise
     */
    private static boolean validateEmail(String email){
    	// A coarse check only: the value needs a "." and an "@" somewhere, in any order, so
    	// "a.b@c" passes and "a@b" fails.
    	if (email != null && !"".equals(email)) {
    		if (email.indexOf(".") < 0 || email.indexOf("@") < 0) {
    			return false;	
    		} else {
    			return true;
    		}
    	} else {
    		return false;
    	}            
	}
}
