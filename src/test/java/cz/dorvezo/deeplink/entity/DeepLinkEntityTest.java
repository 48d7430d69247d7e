package cz.dorvezo.deeplink.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Deep links (login by csc:, tel:): the link parsed into the entity that its route gets. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class DeepLinkEntityTest {

    @Test
    public void cloudAccountLink() {
        // The username is percent-decoded, the password keeps its colon up to the "@", and
        // ";portal" is the last field.
        CloudAccount account = CloudAccount.parse("csc:john%20doe:se:cret@acme-01;portal");
        assertEquals(new CloudAccount("acme-01", "john doe", "se:cret", "portal"), account);
        // The password is masked as five asterisks whatever its length; here 7 characters.
        assertEquals("john doe:*****@acme-01;portal", account.toSafeString());
        // A "//" after the scheme is accepted, and the password may be left out.
        assertEquals(new CloudAccount("acme-01", "jo"), CloudAccount.parse("csc://jo@acme-01"));
        assertEquals(new CloudAccount("acme-01"), CloudAccount.parseRaw("acme-01"));
        // A cloud id with characters it may not hold is no account
        assertNull(CloudAccount.parse("csc:john@acme/01"));
    }

    @Test
    public void telecomNumberLink() {
        // The part before "@" is the number and the part after it is the domain.
        TelecomNumber number = TelecomNumber.parse("tel:123456@example.com");
        assertEquals("123456", number.getNumber());
        assertEquals("example.com", number.getDomain());
        assertFalse(number.isFromContacts());
        assertEquals("42", TelecomNumber.parse("tel:42").toString());
        // A contacts data uri marks the number as coming from contacts.
        assertTrue(TelecomNumber.parse("tel://com.android.contacts/data/786").isFromContacts());
    }
}
