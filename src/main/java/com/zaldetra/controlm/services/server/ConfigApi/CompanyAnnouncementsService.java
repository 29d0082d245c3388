/*
 * Reads and saves the list of company announcements kept as a JSON array in one definition item of
 * type CompanyAnnouncements named ControlmWebAnnouncements, through ConfigThriftClient. A read
 * finds the item by type and name, fetches it by id and parses its data. A missing item throws
 * NotFoundException, while an item with empty data yields an empty list. Saving an empty list
 * deletes the item if it exists; a non-empty list is serialized and either creates the item or
 * updates it with details rebuilt from the stored ones. ApiExceptions raised inside either method
 * propagate unchanged; other failures are wrapped with an operation message.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.ConfigThriftClient;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.thrift.DefinitionItemStruct;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.CompanyAnnouncement;
import io.swagger.model.CompanyAnnouncementsResponse;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
// One instance a request: the Thrift clients of its ConfigThriftClient serve one call at a time.
@RequestScope
public class CompanyAnnouncementsService {
    private static final Logger log = LoggerFactory.getLogger(CompanyAnnouncementsService.class);

    /**
     * Type and name together identify the single item both public methods look up; changing either
     * hides items saved under the old values from these lookups.
     */
    static final String TYPE = "CompanyAnnouncements";
    static final String NAME = "ControlmWebAnnouncements";

    /**
     * Used both to write the list in saveCompanyAnnouncements and to read it in
     * parseAnnouncements, keeping the JSON mapping symmetric.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    ConfigThriftClient configThriftClient;

    @Autowired
    ThriftCmsApi cmsApi;

    public CompanyAnnouncementsResponse getCompanyAnnouncements(HttpServletRequest request) throws ApiException {
        log.trace("getCompanyAnnouncements - start");

        try {
            // The details supply the id used below to fetch the item with its JSON payload.
            Folder.DefinitionItemDetails companyAnnouncements = configThriftClient.findUniqueDefItemDetails(request, TYPE, NAME);
            if (companyAnnouncements == null) {
                // Because saving an empty list deletes the item, a read after such a save ends
                // here instead of returning an empty list.
                throw new NotFoundException("Company Announcements definition item was not found");
            }

            // Only the full item carries the data bytes; the details lookup does not supply them.
            DefinitionItemStruct definitionItemStruct = configThriftClient.getDefItemById(request, TYPE, companyAnnouncements.getId());
            List<CompanyAnnouncement> announcements = parseAnnouncements(definitionItemStruct);

            CompanyAnnouncementsResponse response = new CompanyAnnouncementsResponse();
            response.setCompanyAnnouncements(announcements);
            log.trace("getCompanyAnnouncements - end; count={}", announcements.size());
            return response;
        } catch (ApiException ae) {
            // Keeps the status of ApiExceptions raised inside the try instead of rewrapping them
            // through ExceptionHelper.
            throw ae;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to get Company Announcements");
        }
    }

    /**
     * The list must be non-null: a null list fails at isEmpty with a NullPointerException, which
     * the generic catch wraps.
     */
    public SuccessData saveCompanyAnnouncements(List<CompanyAnnouncement> companyAnnouncements, HttpServletRequest request, Annotation contextAnnotation) throws ApiException {
        log.debug("saveCompanyAnnouncements - start");
        try {
            // The lookup comes first because both the delete branch and the create-or-update
            // branch depend on whether the item exists.
            Folder.DefinitionItemDetails existingAnnouncements = configThriftClient.findUniqueDefItemDetails(request, TYPE, NAME);
            // An empty list means clear: delete when present, do nothing when absent; both paths
            // report success, so repeating the call gives the same result.
            if (companyAnnouncements.isEmpty()) {
                if (existingAnnouncements == null) {
                    log.info("Company Announcements definition item does not exist; nothing to delete");
                } else {
                    configThriftClient.deleteDefItem(request, TYPE, existingAnnouncements.getId(), contextAnnotation);
                    log.info("saveCompanyAnnouncements - deleted id={}", existingAnnouncements.getId());
                }

                return ResponseHelper.buildSuccessData("Successfully saved Company Announcements");
            }

            // Serialized as a bare JSON array, matching the TypeReference used in
            // parseAnnouncements.
            String encodedData = objectMapper.writeValueAsString(companyAnnouncements);
            // A null version is stored as an empty version string in both the create and the
            // update branch.
            String currentEmVersion = cmsApi.getEmVersion(request);

            if (existingAnnouncements == null) {
                Folder.DefinitionItemDetails newDetails = Folder.DefinitionItemDetails.newBuilder()
                    .setName(NAME)
                    .setEnabled(true)
                    .setDescription("")
                    .setVersionString(currentEmVersion != null ? currentEmVersion : "")
                    .build();
                configThriftClient.createDefItem(request, TYPE, newDetails, encodedData, contextAnnotation);
                log.info("saveCompanyAnnouncements - created");
            } else {
                DefinitionItemStruct oldDefinitionItemStruct = configThriftClient.getDefItemById(request, TYPE, existingAnnouncements.getId());
                // Decoding the stored details and using toBuilder keeps every field not set below;
                // only name, enabled flag, description and version are overwritten.
                Folder.DefinitionItemDetails oldDetails = Folder.DefinitionItemDetails.parseFrom(toByteArray(oldDefinitionItemStruct.info));
                Folder.DefinitionItemDetails newDetails = oldDetails.toBuilder()
                    .setName(NAME)
                    .setEnabled(true)
                    .setDescription("")
                    .setVersionString(currentEmVersion != null ? currentEmVersion : "")
                    .build();
                // encodedData carries the complete new list, so the stored announcements are
                // whatever this request sent.
                configThriftClient.updateDefItemData(
                    request,
                    TYPE,
                    ByteBuffer.wrap(newDetails.toByteArray()),
                    encodedData,
                    contextAnnotation);
                log.info("saveCompanyAnnouncements - updated id={}", existingAnnouncements.getId());
            }

            return ResponseHelper.buildSuccessData("Successfully saved Company Announcements");
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to save Company Announcements");
        }
    }

    /**
     * Gives an empty list for a null item, null or zero-length data, or whitespace-only text after
     * UTF-8 decoding; malformed JSON throws and the caller wraps it.
     */
    private List<CompanyAnnouncement> parseAnnouncements(DefinitionItemStruct definitionItemStruct) throws Exception {
        if (definitionItemStruct == null || definitionItemStruct.getData() == null || definitionItemStruct.getData().length == 0) {
            return new ArrayList<>();
        }

        String data = new String(definitionItemStruct.getData(), StandardCharsets.UTF_8).trim();
        if (data.isEmpty()) {
            return new ArrayList<>();
        }

        List<CompanyAnnouncement> announcements = objectMapper.readValue(data, new TypeReference<List<CompanyAnnouncement>>() {
        });
        // The JSON text null parses to a null list, which is mapped to an empty one.
        return announcements != null ? announcements : new ArrayList<>();
    }

    /**
     * Copies the bytes between position and limit through a duplicate, so the source buffer's
     * position is not moved; a null buffer gives zero bytes, which protobuf parseFrom decodes as
     * default details.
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
