package net.brivifen.appapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.brivifen.appapi.model.Privacy;

public class ModelTest {

    @Test
    public void privacyIsFoundByItsExactIdentifierOnly() {
        assertEquals(Privacy.COMPANY, Privacy.getPrivacyByStringIdentifier("company"));
        // Case counts: a capitalised identifier finds no privacy and gives null.
        assertNull(Privacy.getPrivacyByStringIdentifier("Company"));
    }
}
