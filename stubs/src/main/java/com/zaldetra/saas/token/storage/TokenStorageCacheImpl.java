// Stand-in for the maker's SaaS library (com.zaldetra.saas): the API token store. The real one
// caches a token database; this one caches a plain file, named by the system property
// "saas.tokens.file" or else the environment variable SAAS_TOKENS_FILE. Each line of the file is
// "<token value> <user name> <token name>" (the name may hold spaces); blank lines and lines
// starting with '#' are skipped. The file is read again when it changes.
package com.zaldetra.saas.token.storage;

import com.zaldetra.saas.model.TokenDBRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;

public class TokenStorageCacheImpl implements TokenStorageClient {
    static final String FILE_PROPERTY = "saas.tokens.file";
    static final String FILE_ENV = "SAAS_TOKENS_FILE";

    private static final TokenStorageCacheImpl INSTANCE = new TokenStorageCacheImpl();

    private Map<String, TokenDBRecord> tokens = Map.of();
    private Path loadedFile;
    private FileTime loadedTime;

    public static TokenStorageCacheImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized TokenDBRecord getTokenByValue(String tokenValue) throws IOException {
        String setting = System.getProperty(FILE_PROPERTY, System.getenv(FILE_ENV));
        if (setting == null || setting.isBlank()) {
            return null; // no token store configured: no token is known
        }
        Path file = Paths.get(setting);
        FileTime time = Files.getLastModifiedTime(file);
        if (!file.equals(loadedFile) || !time.equals(loadedTime)) {
            tokens = read(file);
            loadedFile = file;
            loadedTime = time;
        }
        return tokens.get(tokenValue);
    }

    private static Map<String, TokenDBRecord> read(Path file) throws IOException {
        Map<String, TokenDBRecord> read = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length == 3) {
                read.put(parts[0], new TokenDBRecord(parts[1], parts[2]));
            }
        }
        return read;
    }
}
