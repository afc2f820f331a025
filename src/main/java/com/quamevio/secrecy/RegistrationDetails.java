/*
 * Extracts a sender's email address and registration ID from a message body that holds a
 * star-delimited Base64 block. That block must decode to three colon-separated fields, the first
 * being Secrecy; isValid becomes true only when all of this holds.
 */
package com.quamevio.secrecy;

public class RegistrationDetails
{
    boolean isValid = false;
    String senderEmailAddress;
    String senderRegistrationID;

    public RegistrationDetails(String body)
    {
        body = body.replace("\n","");
        body = body.replace(" ", "");

        int index = body.indexOf("*");
        // A star at the very start is rejected. For example, Hi **xyz** becomes Hi**xyz**; the
        // block starts after the stars at 4 and ends at the star at 7, and with no closing star it
        // runs to the end.
        if (index > 0)
        {
            while (index < body.length() && body.charAt(index) == '*')
            {
                index++;
            }
            int startOfEncodedText = index;

            while (index < body.length()  && body.charAt(index) != '*')
            {
                index++;
            }

            int endOfEncodedText = index;
            String encoded = body.substring(startOfEncodedText, endOfEncodedText);
            String unEncoded;
            try
            {
                unEncoded = Misc.Base64Decode(encoded);
            }
            catch (IllegalArgumentException e)
            {
                return; // Not Base64, so not registration details
            }
            String[] details = unEncoded.split(":");
            if (details.length == 3 && details[0].equals("Secrecy"))
            {
                this.senderEmailAddress = details[1].toLowerCase();
                this.senderRegistrationID = details[2];
                isValid = true;
            }
        }
    }
}
