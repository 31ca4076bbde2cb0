/*
 * Checks that credentials saved through the bridge outlive a freshly built activity, are not
 * stored as plain text, and can be removed one key at a time without affecting the others.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.Robolectric;
import org.junit.Test;

public class CredentialTest extends AppTest {

    @Test public void credentialsSurviveANewActivityEncryptedAndCanBeRemoved() {
        assertTrue(bridge.saveCredential("user", "alice"));
        assertTrue(bridge.saveCredential("pass", "s3cret-Pa55"));
        // Dumps the raw preference map as text, so the key name can be found while the plaintext
        // value must be absent.
        String stored = activity.getSharedPreferences("xubo_secure_credentials", Context.MODE_PRIVATE)
                .getAll().toString();
        assertTrue(stored.contains("pass"));
        assertFalse(stored.contains("s3cret-Pa55"));

        attach(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("alice", bridge.getCredential("user"));
        assertEquals("s3cret-Pa55", bridge.getCredential("pass"));
        assertTrue(bridge.removeCredential("user"));
        // A removed key and a never-saved key both read back as an empty string, not null.
        assertEquals("", bridge.getCredential("user"));
        assertEquals("", bridge.getCredential("never-saved"));
        assertEquals("s3cret-Pa55", bridge.getCredential("pass"));
    }
}
