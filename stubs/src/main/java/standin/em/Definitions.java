// Stand-in for the EM server (see EmStandIn): definition items such as secrets and site standards (DefinitionItem),
// folders and their jobs, GSR transactions, uploads and orders (FoldersAndJobsDefinition).
package standin.em;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Jobdata;
import com.zaldetra.ctmem.thrift.*;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.regex.Pattern;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;

import static standin.em.EmStandIn.*;

class Definitions implements DefinitionItem.Iface, FoldersAndJobsDefinition.Iface {

    /** A folder: its data (jobs apart) and its jobs, numbered 1..n in this order. */
    static class FolderRecord {
        Folder.FolderData data;
        final List<Jobdata.JobData> jobs = new ArrayList<>();
    }

    private final EmStandIn em;
    /** definition items by type, then id; the info of each carries its id */
    private final Map<String, Map<Integer, DefinitionItemStruct>> items = new HashMap<>();
    private final Map<Integer, FolderRecord> folders = new LinkedHashMap<>();
    private int lastId;

    Definitions(EmStandIn em) {
        this.em = em;
    }

    private static Folder.DefinitionItemDetails details(DefinitionItemStruct item) throws TException {
        return parse(Folder.DefinitionItemDetails.parser(), item.bufferForInfo());
    }

    static <T> T parse(Parser<T> parser, ByteBuffer bytes) throws TException {
        try {
            return parser.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new TApplicationException(TApplicationException.PROTOCOL_ERROR, "cannot read protobuf data: " + e.getMessage());
        }
    }

    private Map<Integer, DefinitionItemStruct> items(String type) {
        return items.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private DefinitionItemStruct byName(String type, String name) throws TException {
        for (DefinitionItemStruct item : items(type).values()) {
            if (details(item).getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    // ---- DefinitionItem ----

    @Override
    public void IDL_DefinitionItemCreate(String token, String type, ByteBuffer info, ByteBuffer data, List<Attr> annotation) throws TException {
        em.need(token);
        Folder.DefinitionItemDetails details = parse(Folder.DefinitionItemDetails.parser(), info);
        if (byName(type, details.getName()) != null) {
            throw new FAILURE(RC_NOT_UNIQUE, type + " " + details.getName() + " already exists");
        }
        int id = ++lastId;
        items(type).put(id, new DefinitionItemStruct().setInfo(details.toBuilder().setId(id).build().toByteArray())
                .setData(TBaseHelper.byteBufferToByteArray(data)));
    }

    @Override
    public DefinitionItemStruct IDL_DefinitionItemByName(String token, String type, String name) throws TException {
        em.session(token, USER_NOT_FOUND::new);
        if (name == null || name.isEmpty()) {
            throw new PARAMETER_NOT_FOUND("no name given for the " + type);
        }
        DefinitionItemStruct item = byName(type, name);
        if (item == null) {
            throw new FAILURE(RC_NOT_FOUND, type + " " + name + " is not defined");
        }
        return item.deepCopy();
    }

    @Override
    public List<ByteBuffer> IDL_DefinitionItemList(String token, String type) throws TException {
        em.need(token);
        return items(type).values().stream().map(i -> ByteBuffer.wrap(i.getInfo())).toList();
    }

    private DefinitionItemStruct read(String type, int id) throws PARAMETER_NOT_FOUND {
        DefinitionItemStruct item = items(type).get(id);
        if (item == null) {
            throw new PARAMETER_NOT_FOUND("no " + type + " with id " + id);
        }
        return item;
    }

    @Override
    public DefinitionItemStruct IDL_DefinitionItemRead(String token, String type, int id) throws TException {
        em.need(token);
        return read(type, id).deepCopy();
    }

    /** Names are checked for uniqueness on create only: an update may give an item the name of another (so may hold duplicates). */
    @Override
    public void IDL_DefinitionItemUpdate(String token, String type, ByteBuffer info, ByteBuffer data, boolean updateData,
            List<Attr> annotation) throws TException {
        em.need(token);
        Folder.DefinitionItemDetails details = parse(Folder.DefinitionItemDetails.parser(), info);
        DefinitionItemStruct item = read(type, details.getId());
        item.setInfo(details.toByteArray());
        if (updateData) {
            item.setData(TBaseHelper.byteBufferToByteArray(data));
        }
    }

    @Override
    public void IDL_DefinitionItemDelete(String token, String type, int id, List<Attr> annotation) throws TException {
        em.need(token);
        read(type, id);
        items(type).remove(id);
    }

    // ---- FoldersAndJobsDefinition ----

    private FolderRecord folderNamed(String name) {
        return folders.values().stream().filter(f -> f.data.getName().equals(name)).findFirst().orElse(null);
    }

    private Folder.FolderData folderData(ByteBuffer bytes) throws TException {
        // the jobs of a folder change only through IDL_UpdateFolderJobs
        return parse(Folder.FolderData.parser(), bytes).toBuilder().clearJob().build();
    }

    @Override
    public CreateFolderResponse IDL_CreateFolder(String token, ByteBuffer folderData, List<Attr> annotation) throws TException {
        em.need(token);
        FolderRecord folder = new FolderRecord();
        folder.data = folderData(folderData);
        if (folderNamed(folder.data.getName()) != null) {
            return new CreateFolderResponse().setRc(RC_NOT_UNIQUE);
        }
        int id = ++lastId;
        folders.put(id, folder);
        return new CreateFolderResponse(RC_OK, id);
    }

    @Override
    public TRCResponse IDL_UpdateFolderData(String token, int folderId, ByteBuffer folderData, List<Attr> annotation) throws TException {
        em.need(token);
        FolderRecord folder = folders.get(folderId);
        if (folder == null) {
            return new TRCResponse(RC_NOT_FOUND);
        }
        Folder.FolderData data = folderData(folderData);
        FolderRecord same = folderNamed(data.getName());
        if (same != null && same != folder) {
            return new TRCResponse(RC_NOT_UNIQUE);
        }
        folder.data = data;
        return new TRCResponse(RC_OK);
    }

    @Override
    public CallbackResponse IDL_DeleteFolder(String token, int folderId, boolean deleteJobs, boolean deleteInCtm, boolean forceIt,
            List<Attr> annotation) throws TException {
        Session s = em.need(token);
        FolderRecord folder = folders.remove(folderId);
        if (folder == null) {
            return new CallbackResponse().setRc(RC_NOT_FOUND);
        }
        List<String> deletedIn = new ArrayList<>();
        if (deleteInCtm) {
            em.ctms.values().stream().filter(c -> c.folders.remove(folder.data.getName()) != null).forEach(c -> deletedIn.add(c.name));
        }
        String msg = "Folder " + folder.data.getName() + " deleted" + (deletedIn.isEmpty() ? "" : " (also from " + String.join(", ", deletedIn) + ")");
        return new CallbackResponse(RC_OK, em.guiCallback(s, RC_OK, msg, "", true));
    }

    /** Including terms must all match, excluding terms none; a value may hold * wildcards. */
    private static boolean selected(Jobdata.JobData job, SelectionDef selection) {
        List<Attr> in = selection == null || selection.getIncludingTerms() == null ? List.of() : selection.getIncludingTerms();
        List<Attr> out = selection == null || selection.getExcludingTerms() == null ? List.of() : selection.getExcludingTerms();
        return in.stream().allMatch(t -> matches(job, t)) && out.stream().noneMatch(t -> matches(job, t));
    }

    private static boolean matches(Jobdata.JobData job, Attr term) {
        FieldDescriptor field = Jobdata.JobData.getDescriptor().findFieldByName(term.getName());
        String value = field == null ? "" : String.valueOf(job.getField(field));
        return Pattern.matches(("\\Q" + term.getValue() + "\\E").replace("*", "\\E.*\\Q"), value);
    }

    /** FolderData holds no sub-folders, and JobData one field only: withSubFolders and fields change nothing. */
    @Override
    public GetJobsResponse IDL_GetFolderJobsBySelection(String token, int folderId, SelectionDef selection, List<String> fields,
            boolean withSubFolders, boolean withSmartJob) throws TException {
        em.need(token);
        FolderRecord folder = folders.get(folderId);
        if (folder == null) {
            return new GetJobsResponse(RC_NOT_FOUND, ByteBuffer.allocate(0));
        }
        List<Jobdata.JobData> jobs = new ArrayList<>();
        if (withSmartJob && folder.data.hasSmartJob()) {
            jobs.add(folder.data.getSmartJob());
        }
        jobs.addAll(folder.jobs);
        Jobdata.JobsList.Builder result = Jobdata.JobsList.newBuilder();
        jobs.stream().filter(j -> selected(j, selection)).forEach(result::addJob);
        return new GetJobsResponse(RC_OK, ByteBuffer.wrap(result.build().toByteArray()));
    }

    /**
     * Jobdata.JobData carries no id, so a job's id is its number (1..n) in the folder's job list: the i-th
     * modified job replaces job i, then the deleted ids go, then the new jobs are added at the end.
     */
    @Override
    public UpdateFolderJobsResponse IDL_UpdateFolderJobs(String token, int folderId, List<Integer> deletedJobIds, ByteBuffer newJobs,
            ByteBuffer modifiedJobs, boolean forceIt, List<Attr> annotation) throws TException {
        em.need(token);
        FolderRecord folder = folders.get(folderId);
        List<Jobdata.JobData> modified = parse(Jobdata.JobsList.parser(), modifiedJobs).getJobList();
        TreeSet<Integer> deleted = new TreeSet<>(deletedJobIds == null ? List.of() : deletedJobIds);
        if (folder == null || modified.size() > folder.jobs.size()
                || !deleted.isEmpty() && (deleted.first() < 1 || deleted.last() > folder.jobs.size())) {
            return new UpdateFolderJobsResponse(RC_NOT_FOUND);
        }
        for (int i = 0; i < modified.size(); i++) {
            folder.jobs.set(i, modified.get(i));
        }
        deleted.descendingSet().forEach(id -> folder.jobs.remove(id - 1));
        folder.jobs.addAll(parse(Jobdata.JobsList.parser(), newJobs).getJobList());
        return new UpdateFolderJobsResponse(RC_OK);
    }

    /** One transaction per session; gsr.max_open_transactions bounds them all (rc 26). */
    @Override
    public TRCResponse IDL_BeginTransaction(String token) throws TException {
        Session s = em.need(token);
        long open = em.sessions.values().stream().filter(x -> x.inTransaction).count();
        String limit = em.param("gsr", "max_open_transactions");
        if (!s.inTransaction && limit != null && open >= Integer.parseInt(limit)) {
            return new TRCResponse(RC_TRANSACTIONS_LIMIT);
        }
        s.inTransaction = true;
        return new TRCResponse(RC_OK);
    }

    @Override
    public TRCResponse IDL_EndTransaction(String token) throws TException {
        Session s = em.need(token);
        if (!s.inTransaction) {
            return new TRCResponse(RC_NOT_FOUND);
        }
        s.inTransaction = false;
        return new TRCResponse(RC_OK);
    }

    /** Copies the folder's jobs to the server; rc 31: unknown server, 20: unknown folder. */
    @Override
    public CallbackResponse IDL_UploadFolder(String token, FolderKey folderKey, boolean forceIt, List<Attr> annotation) throws TException {
        Session s = em.need(token);
        Ctm ctm = em.ctms.get(folderKey.getCtmName());
        FolderRecord folder = folderNamed(folderKey.getFolderName());
        if (ctm == null || folder == null) {
            return new CallbackResponse().setRc(ctm == null ? RC_CTM_NOT_FOUND : RC_NOT_FOUND);
        }
        ctm.folders.put(folder.data.getName(), new ArrayList<>(folder.jobs));
        String msg = "Folder " + folder.data.getName() + " with " + folder.jobs.size() + " job(s) uploaded to " + ctm.name;
        return new CallbackResponse(RC_OK, em.guiCallback(s, RC_OK, msg, msg, true));
    }

    /**
     * Orders the jobs of a folder uploaded to the server into its active net; JobData has no name, so only "*" finds jobs.
     * rc 31: unknown server, 20: unknown folder, 30: folder not uploaded to the server.
     */
    @Override
    public CallbackResponse IDL_OrderForce(String token, FolderKey folderKey, JobIdentifierParams job, OrderForceParams params,
            List<Attr> annotation) throws TException {
        Session s = em.need(token);
        Ctm ctm = em.ctms.get(folderKey.getCtmName());
        String name = folderKey.getFolderName();
        if (ctm == null || folderNamed(name) == null) {
            return new CallbackResponse().setRc(ctm == null ? RC_CTM_NOT_FOUND : RC_NOT_FOUND);
        }
        List<Jobdata.JobData> jobs = ctm.folders.get(name);
        if (jobs == null) {
            return new CallbackResponse().setRc(RC_NOT_UPLOADED);
        }
        if (!"*".equals(job.getJobOrMemName())) {
            String rejected = "Request  rejected by Data Center\n CTM5703 FOLDER %s DOES NOT EXIST\n".formatted(name);
            return new CallbackResponse(RC_OK, em.guiCallback(s, 0, rejected, rejected, true));
        }
        List<String> orderIds = new ArrayList<>();
        for (Jobdata.JobData data : jobs) {
            String orderId = String.format("%5s", Integer.toString(++ctm.lastOrderNo, 36)).replace(' ', '0').toUpperCase();
            ctm.jobs.put(orderId, new OrderedJob(orderId, name, data));
            orderIds.add(orderId);
        }
        String msg = "Folder %s %s on %s: %d job(s), order ids %s".formatted(name, params.isForceIt() ? "forced" : "ordered",
                ctm.name, orderIds.size(), String.join(" ", orderIds));
        return new CallbackResponse(RC_OK, em.guiCallback(s, RC_OK, msg, msg, true));
    }
}
