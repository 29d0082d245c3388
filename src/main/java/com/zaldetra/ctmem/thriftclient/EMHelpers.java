package com.zaldetra.ctmem.thriftclient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the EM thrift clients: who the client is and how passwords are hashed.
 */
public final class EMHelpers {

    private EMHelpers() {
    }

    /**
     * @return the name of this host, as the EM shows it for the session
     */
    public static String getClientHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * @return the client version announced to the EM server
     */
    public static String getClientVersion() {
        return EMThriftSession.get_clientVersion();
    }

    /**
     * The hash of the login challenge: lowercase hex SHA-256 of the UTF-8 text.
     */
    public static String getHash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
