/*
 * Stores and reads one list of e-mail addresses as JSON inside a single definition item of type
 * AI_RECIPIENTS named ai_recipients, through ConfigThriftClient. A read looks the item up by type
 * and name, fetches it by id and parses its data bytes as UTF-8 JSON, falling back to an empty
 * list when the item or its data is missing or blank. A save first validates and trims the
 * addresses and wraps them in an object with one "emails" array. It then either creates the item
 * with fresh details or rebuilds the stored details and updates the item's data. ApiExceptions
 * raised inside either method propagate unchanged; any other failure is wrapped by ExceptionHelper
 * with an operation message.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.ConfigThriftClient;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.thrift.DefinitionItemStruct;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.api.ApiException;
import io.swagger.model.AiCreditRecipients;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
// One instance a request: the Thrift clients of its ConfigThriftClient serve one call at a time.
@RequestScope
public class AiCreditRecipientsService {
    private static final Logger log = LoggerFactory.getLogger(AiCreditRecipientsService.class);

    /**
     * Type and name together identify the one item both public methods look up; lookups here would
     * no longer find items saved under other values.
     */
    static final String TYPE = "AI_RECIPIENTS";
    static final String NAME = "ai_recipients";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * Shared by serialization in setAiCreditRecipients and parsing in parseRecipients, so both
     * sides use the same JSON mapping.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    ConfigThriftClient configThriftClient;

    @Autowired
    ThriftCmsApi cmsApi;

    public AiCreditRecipients getAiCreditRecipients(HttpServletRequest request) throws ApiException {
        log.trace("getAiCreditRecipients - start");

        try {
            // A null result means nothing has been saved yet, which is reported as an empty list
            // rather than an error.
            Folder.DefinitionItemDetails existingRecipients = configThriftClient.findUniqueDefItemDetails(request, TYPE, NAME);
            if (existingRecipients == null) {
                log.trace("getAiCreditRecipients - no definition item; returning empty list");
                return emptyRecipients();
            }

            // The details lookup supplies only metadata and the id; the JSON payload comes from
            // fetching the full item by that id.
            DefinitionItemStruct definitionItemStruct = configThriftClient.getDefItemById(request, TYPE, existingRecipients.getId());
            AiCreditRecipients aiCreditRecipients = parseRecipients(definitionItemStruct);

            log.trace("getAiCreditRecipients - end; count={}", aiCreditRecipients.getEmails().size());
            return aiCreditRecipients;
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to get AI credit recipients");
        }
    }

    public SuccessData setAiCreditRecipients(AiCreditRecipients aiCreditRecipients, HttpServletRequest request, Annotation contextAnnotation) throws ApiException {
        log.debug("setAiCreditRecipients - start");
        try {
            // Validation runs before any remote call, so a bad address fails the request without
            // touching the stored item.
            List<String> emails = normalizeEmails(aiCreditRecipients);
            ObjectNode recipientsNode = objectMapper.createObjectNode();
            // The stored shape is {"emails":[...]}, which parseRecipients reads back into
            // AiCreditRecipients.
            recipientsNode.set("emails", objectMapper.valueToTree(emails));

            String encodedData = objectMapper.writeValueAsString(recipientsNode);
            // A null version is stored as an empty version string in both the create and the
            // update branch.
            String currentEmVersion = cmsApi.getEmVersion(request);

            Folder.DefinitionItemDetails existingRecipients = configThriftClient.findUniqueDefItemDetails(request, TYPE, NAME);
            if (existingRecipients == null) {
                Folder.DefinitionItemDetails newDetails = Folder.DefinitionItemDetails.newBuilder()
                    .setName(NAME)
                    .setEnabled(true)
                    .setDescription("")
                    .setVersionString(currentEmVersion != null ? currentEmVersion : "")
                    .build();
                configThriftClient.createDefItem(request, TYPE, newDetails, encodedData, contextAnnotation);
                log.info("setAiCreditRecipients - created");
            } else {
                // The stored details are decoded from the item's info bytes so that fields not set
                // below survive through toBuilder; only name, enabled flag, description and
                // version are overwritten.
                DefinitionItemStruct oldDefinitionItemStruct = configThriftClient.getDefItemById(request, TYPE, existingRecipients.getId());
                Folder.DefinitionItemDetails oldDetails = Folder.DefinitionItemDetails.parseFrom(toByteArray(oldDefinitionItemStruct.info));
                Folder.DefinitionItemDetails newDetails = oldDetails.toBuilder()
                    .setName(NAME)
                    .setEnabled(true)
                    .setDescription("")
                    .setVersionString(currentEmVersion != null ? currentEmVersion : "")
                    .build();
                // encodedData holds the full new list, not a change set.
                configThriftClient.updateDefItemData(
                    request,
                    TYPE,
                    ByteBuffer.wrap(newDetails.toByteArray()),
                    encodedData,
                    contextAnnotation);
                log.info("setAiCreditRecipients - updated id={}", existingRecipients.getId());
            }

            return ResponseHelper.buildSuccessData("Successfully saved AI credit recipients");
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to save AI credit recipients");
        }
    }

    /**
     * Returns trimmed addresses in request order and rejects with BAD_REQUEST a null body or list,
     * a null or blank entry, an address not matching EMAIL_PATTERN, or a repeat. An empty list
     * passes and is saved as an empty recipient list.
     */
    private List<String> normalizeEmails(AiCreditRecipients aiCreditRecipients) throws ApiException {
        if (aiCreditRecipients == null || aiCreditRecipients.getEmails() == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "emails is required");
        }

        List<String> normalizedEmails = new ArrayList<>();
        Set<String> seenEmails = new HashSet<>();

        for (String rawEmail : aiCreditRecipients.getEmails()) {
            if (rawEmail == null || rawEmail.trim().isEmpty()) {
                throw new ApiException(HttpStatus.BAD_REQUEST, "Email address is empty");
            }

            String email = rawEmail.trim();
            if (!EMAIL_PATTERN.matcher(email).matches()) {
                throw new ApiException(HttpStatus.BAD_REQUEST, "Invalid email address: " + email);
            }

            if (!seenEmails.add(email.toLowerCase(Locale.ROOT))) {
                throw new ApiException(HttpStatus.BAD_REQUEST, "Duplicate email address: " + email);
            }

            normalizedEmails.add(email);
        }

        return normalizedEmails;
    }

    /**
     * Gives the empty list for a null item, null or zero-length data, or data that is only
     * whitespace after UTF-8 decoding; malformed JSON throws and the caller wraps it.
     */
    private AiCreditRecipients parseRecipients(DefinitionItemStruct definitionItemStruct) throws Exception {
        if (definitionItemStruct == null || definitionItemStruct.getData() == null || definitionItemStruct.getData().length == 0) {
            return emptyRecipients();
        }

        String data = new String(definitionItemStruct.getData(), StandardCharsets.UTF_8).trim();
        if (data.isEmpty()) {
            return emptyRecipients();
        }

        AiCreditRecipients recipients = objectMapper.readValue(data, AiCreditRecipients.class);
        // A null result, such as from the JSON text null, or a null emails field is mapped to the
        // empty list so callers never see null emails.
        return recipients != null && recipients.getEmails() != null ? recipients : emptyRecipients();
    }

    /**
     * Builds a new mutable list on each call, so no two callers share one instance.
     */
    private static AiCreditRecipients emptyRecipients() {
        AiCreditRecipients recipients = new AiCreditRecipients();
        recipients.setEmails(new ArrayList<>());
        return recipients;
    }

    /**
     * Copies the bytes between position and limit; reading through a duplicate leaves the source
     * buffer's position unchanged. A null buffer gives zero bytes, which protobuf parseFrom
     * decodes as default details.
     */
    private static byte[] toByteArray(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return new byte[0];
        }

        ByteBuffer byteBufferToRead = byteBuffer.duplicate();
        byte[] bytes = new byte[byteBufferToRead.remaining()];
        byteBufferToRead.get(bytes);
        return bytes;
    }

}
