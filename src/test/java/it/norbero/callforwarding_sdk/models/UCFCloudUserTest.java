/*
 * Parses cloud users with Gson from snake_case JSON. The name counts as defined only when both the
 * first and last name hold text, and the full name joins them with a space ("Alice Rossi"). With a
 * blank last name such as " ", the name is not defined and the full name falls back to the first
 * name alone ("Bob").
 */
package it.norbero.callforwarding_sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class UCFCloudUserTest {

    @Test
    public void nameIsDefinedOnlyWithFirstAndLastName() {
        UCFCloudUser user = new Gson().fromJson("{\"id\":\"7\",\"username\":\"alice\",\"first_name\":\"Alice\",\"last_name\":\"Rossi\"}", UCFCloudUser.class);
        assertTrue(user.isNameDefined());
        assertEquals("Alice Rossi", user.getFullName());

        UCFCloudUser unnamed = new Gson().fromJson("{\"id\":\"8\",\"username\":\"bob\",\"first_name\":\"Bob\",\"last_name\":\" \"}", UCFCloudUser.class);
        assertFalse(unnamed.isNameDefined());
        assertEquals("Bob", unnamed.getFullName());
    }
}
