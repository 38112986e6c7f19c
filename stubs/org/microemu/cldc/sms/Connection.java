/*
 * Stand-in for the SMS billing service, which can't be had here: MicroEmulator opens
 * "sms://<number>" through this class. Every message it is sent is refused as unpaid, so send
 * throws. See README, "Stand-ins".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
   /** Whether the service takes a payment; it never does unless a test says so. */
   public static boolean paid = false;
   /** The last message handed to send, paid or not. */
   public static String lastSent;

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      return new Connection();
   }

   public Message newMessage(String type) {
      return new TextMessage() {
         private String text;

         public void setPayloadText(String text) {
            this.text = text;
         }

         public String getPayloadText() {
            return this.text;
         }
      };
   }

   public void send(Message message) throws IOException {
      lastSent = ((TextMessage) message).getPayloadText();
      if (!paid) {
         throw new IOException("unpaid");
      }
   }

   public void close() {
   }
}
