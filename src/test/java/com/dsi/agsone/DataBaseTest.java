/*
 * Stores the auto-login flag with credentials through DataBase and reads it back, including that
 * turning it off clears the password.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Test
    public void autoLogInIsStoredAndReadBack() {
        // A new DataBase on the test application starts with no auto-login stored.
        DataBase db = new DataBase(RuntimeEnvironment.getApplication());
        assertFalse(db.GetAutoLogIn());

        db.SetAutoLogIn("demo", "secret", true);
        assertTrue(db.GetAutoLogIn());
        assertEquals("demo", db.Username);
        assertEquals("secret", db.Password);

        // Turning auto-login off stores an empty password while the user name stays.
        db.SetAutoLogIn("demo", "secret", false);
        assertFalse(db.GetAutoLogIn());
        assertEquals("", db.Password);
    }
}
