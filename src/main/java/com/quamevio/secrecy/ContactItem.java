package com.quamevio.secrecy;

public class ContactItem implements Comparable<ContactItem>{
	
	
	//this class of data required to display the contact list
	public Contact contact;
	boolean acceptedInvitation;
	String status;
	long datetimeLastMessageReceived; 
	String humanDatetimeLastMessageReceived;
	boolean isUnreadMessages;
	
	
	/**
	 * Accepted contacts sort before all others. Two accepted contacts order newest
	 * datetimeLastMessageReceived first, then by lowercased name. Two non-accepted contacts order
	 * by lowercased name only.
	 */
	@Override
	public int compareTo(ContactItem that) {

		/*
		 * accepted contacts come first, sorted by reverse date of last message, then by name
		 * all other contacts follow, sorted by name
		 */
		
		boolean isThisAccepted = false;
		boolean isThatAccepted = false;
		
		if (this.contact.getStatus().equals(Contact.status.accepted))
			isThisAccepted = true;
		
		if (that.contact.getStatus().equals(Contact.status.accepted))
			isThatAccepted = true;
		
		if (isThisAccepted && isThatAccepted == false){
			return -1; //this comes before that
		}
		else if(isThisAccepted == false && isThatAccepted){
			return 1; //this comes after that
		}
		else if(isThisAccepted == false && isThatAccepted == false){

			//could be pending or declined
			return this.contact.getName().toLowerCase().compareTo(that.contact.getName().toLowerCase());
		} 
		
		else { //they have both been accepted
			// Only the sign of this difference is used. That avoids casting a long difference to
			// int, which could overflow: for example, a difference of 3,000,000,000 would wrap to
			// a negative int.
			long dateDiff = this.datetimeLastMessageReceived - that.datetimeLastMessageReceived;

			if (dateDiff < 0) {//this comes after that
				return 1; //this after that
			} else if (dateDiff > 0) { //this before that
				return -1; //this before that
			} else {//same date, so sort by name
				return this.contact.getName().toLowerCase().compareTo(that.contact.getName().toLowerCase()); 
			}

		}
		
	}
	
	
}
