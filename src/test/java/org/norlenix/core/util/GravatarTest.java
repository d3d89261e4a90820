package org.norlenix.core.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class GravatarTest
{
    @Test
    public void hashAndUrls()
    {
        String hash = Gravatar.Hash("Alice@Example.com");
        assertEquals("c160f8cc69a4f0bf2b0362752353d060", hash);
        assertEquals("http://www.gravatar.com/avatar/" + hash + "?d=identicon&s=80", Gravatar.URLFromHash(hash, 80));
        assertTrue(Gravatar.Image("Alice@Example.com", 80).contains("src=\"" + Gravatar.URLFromHash(hash, 80) + "\""));
        assertTrue(Gravatar.ImageFromHash(hash, 40).contains("src=\"" + Gravatar.URLFromHash(hash, 40) + "\""));
    }
}
