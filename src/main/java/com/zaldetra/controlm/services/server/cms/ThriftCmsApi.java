/*
 * Sends CMS requests through the session client of each HTTP request and turns the XML answers
 * into ComponentType trees with JAXB. The static helpers recognise poll answers, build the
 * follow-up POLL request and tell which requests may be sent again. The per-CTM queries call
 * GET_AUTHORIZED_COMPONENTS, with SERVERS_ONLY true for server details and false when agents and
 * control modules are wanted. They then search the returned tree in memory, comparing key fields
 * while ignoring case. Each answer is parsed to DOM first, XPath selects the nodes, and JAXB then
 * maps each node.
 */
package com.zaldetra.controlm.services.server.cms;

import com.zaldetra.appdev.server.xsd.AttributeType;
import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.comm.cms.CmInformation;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * CmsApi over the XML requests that XMLDistributor.IDL_Invoke carries to the CMS. A request is
 * {@code <ECSCM><HEADER><USER_ID>${USER_ID}</USER_ID></HEADER><BODY><ACTION>name</ACTION>parameters</BODY></ECSCM>};
 * the client puts the session token in place of ${USER_ID}. An answer is {@code <ECSCM><BODY>...</BODY></ECSCM>}
 * holding the result, an {@code <Error>}, or a {@code <POLL_ID>} when the result is not ready yet:
 * the result is then asked for with a POLL request naming that id.
 */
@Service
public class ThriftCmsApi implements CmsApi {

    private static final Logger logger = LoggerFactory.getLogger(ThriftCmsApi.class);

    static final String ACTION_EM_VERSION = "GET_EM_VERSION";
    static final String ACTION_AUTHORIZED_COMPONENTS = "GET_AUTHORIZED_COMPONENTS";
    static final String ACTION_POLL = "POLL";
    static final String SITE_STANDARD_TYPE = "SiteStandard";

    /**
     * Only the first ACTION in a request is looked at. The lazy group, with \s* on both sides,
     * trims blanks: "<ACTION> GET_EM_VERSION </ACTION>" yields GET_EM_VERSION, and an empty ACTION
     * yields "".
     */
    private static final Pattern ACTION_PATTERN = Pattern.compile("<ACTION>\\s*([^<]*?)\\s*</ACTION>");
    /**
     * Needs at least one character. "<POLL_ID> 42 </POLL_ID>" gives the group "42", while an empty
     * POLL_ID does not match, so such an answer is not taken for a poll answer.
     */
    private static final Pattern POLL_ID_PATTERN = Pattern.compile("<POLL_ID>\\s*([^<]+?)\\s*</POLL_ID>");
    /**
     * Absolute paths from the document root, so an answer whose root element is not ECSCM matches
     * nothing.
     */
    private static final String COMPONENTS_XPATH = "/ECSCM/BODY/Components/Component";
    private static final String EM_VERSION_XPATH = "/ECSCM/BODY/EMVersion";

    /**
     * Built on first use and then shared. Each parse makes its own Unmarshaller, because a
     * JAXBContext may be shared between threads and an Unmarshaller may not.
     */
    private static volatile JAXBContext componentContext;

    @Autowired
    IClientFactory clientFactory;

    /**
     * @return true when the XML, an answer or a POLL request, names a result still to be polled for
     */
    public static boolean isPollResponse(String xml) {
        // A null answer is not a poll answer. The match may be anywhere in the text, so a POLL
        // request built by createPollingRequest also counts.
        return xml != null && POLL_ID_PATTERN.matcher(xml).find();
    }

    /**
     * @return the POLL request for the result that a poll answer (or an earlier POLL request) names.
     *         It carries no ${USER_ID}: the poll id alone identifies the result.
     */
    public static String createPollingRequest(String pollXml) {
        Matcher matcher = POLL_ID_PATTERN.matcher(pollXml);
        if (!matcher.find()) {
            // Callers must only pass text for which isPollResponse is true; any other text ends up
            // here.
            throw new IllegalArgumentException("not a poll answer: " + pollXml);
        }
        // Example: an answer holding <POLL_ID> 42 </POLL_ID> gives
        // <ECSCM><BODY><ACTION>POLL</ACTION><POLL_ID>42</POLL_ID></BODY></ECSCM>. The id is
        // escaped, so an & or > in it is written as an entity.
        return "<ECSCM><BODY><ACTION>" + ACTION_POLL + "</ACTION><POLL_ID>" + escape(matcher.group(1)) + "</POLL_ID></BODY></ECSCM>";
    }

    /**
     * Requests that only read (a GET_ action, or a POLL) may be sent again after a communication failure.
     */
    public static boolean isRequestRetryAllowed(String xmlRequest) {
        // A null request is matched as empty text, so it has no ACTION and is never retried.
        Matcher matcher = ACTION_PATTERN.matcher(xmlRequest == null ? "" : xmlRequest);
        if (!matcher.find()) {
            return false;
        }
        String action = matcher.group(1);
        // Both the prefix test and the POLL test are case-sensitive, so an action written get_X or
        // poll is not retried.
        return action.startsWith("GET_") || ACTION_POLL.equals(action);
    }

    /**
     * The action and the parameters go in as given, without escaping. The callers pass constant
     * actions, and parameters whose free text they have already escaped.
     */
    static String buildRequest(String action, String parameters) {
        return "<ECSCM><HEADER><USER_ID>${USER_ID}</USER_ID></HEADER><BODY><ACTION>" + action + "</ACTION>"
                + parameters + "</BODY></ECSCM>";
    }

    @Override
    public String getEmVersion(HttpServletRequest request) throws ApiException {
        try {
            String answer = send(request, buildRequest(ACTION_EM_VERSION, ""));
            // evaluate returns the string value of the first EMVersion node, or "" when there is
            // none, so a missing element and an empty one both reach the blank check.
            String version = XPathFactory.newInstance().newXPath().evaluate(EM_VERSION_XPATH, parse(answer));
            if (StringUtils.isBlank(version)) {
                // This ApiException is thrown inside the try, so the catch below wraps it once
                // more under the general message.
                throw ExceptionHelper.getApiException("The Enterprise Manager answer holds no version");
            }
            return version.trim();
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to get the Enterprise Manager version");
        }
    }

    @Override
    public List<ComponentType> getAuthorizedComponentsList(HttpServletRequest request, boolean serversOnly, Annotation annotation) throws Exception {
        // append(boolean) writes true or false. Example: serversOnly true and subject a&b with no
        // description give
        // <SERVERS_ONLY>true</SERVERS_ONLY><ANNOTATION><SUBJECT>a&amp;b</SUBJECT><DESCRIPTION></DESCRIPTION></ANNOTATION>.
        StringBuilder parameters = new StringBuilder("<SERVERS_ONLY>").append(serversOnly).append("</SERVERS_ONLY>");
        // A null or empty annotation adds no ANNOTATION element. If only one part is set, the
        // other is still sent as an empty element. Annotation never holds null parts, so escape()
        // gets no null here.
        if (annotation != null && !annotation.isEmpty()) {
            parameters.append("<ANNOTATION><SUBJECT>").append(escape(annotation.getSubject()))
                    .append("</SUBJECT><DESCRIPTION>").append(escape(annotation.getDescription()))
                    .append("</DESCRIPTION></ANNOTATION>");
        }
        return parseComponents(send(request, buildRequest(ACTION_AUTHORIZED_COMPONENTS, parameters.toString())));
    }

    @Override
    public List<ComponentType> getComponentsList(HttpServletRequest request) throws Exception {
        // the GUI server answers its topology in the same form as the CMS
        return parseComponents(clientFactory.getClientInstance(request).getTopology(request));
    }

    @Override
    public List<ComponentType> findComponentsForCtm(List<ComponentType> components, String ctmName, String componentType) {
        List<ComponentType> found = new ArrayList<>();
        for (ComponentType component : components) {
            // Every top-level server whose name matches contributes. The key's name must not be
            // null, because equalsIgnoreCase is called on it.
            if ("CTM_Server".equalsIgnoreCase(component.getComponentKey().getType())
                    && component.getComponentKey().getName().equalsIgnoreCase(ctmName)) {
                collectSubComponents(component, componentType, found);
            }
        }
        return found;
    }

    /**
     * Walks depth-first, parent before children. The search goes on below a match, so a match
     * nested under another match is found too. Example: for server > agent A > control module X,
     * the type CTM_CM gives [X] and CTM_Agent gives [A].
     */
    private static void collectSubComponents(ComponentType parent, String componentType, List<ComponentType> found) {
        if (parent.getSubComponents() == null) {
            return;
        }
        for (ComponentType sub : parent.getSubComponents().getComponent()) {
            // A null componentType matches nothing, because equalsIgnoreCase(null) is false.
            if (sub.getComponentKey().getType().equalsIgnoreCase(componentType)) {
                found.add(sub);
            }
            collectSubComponents(sub, componentType, found);
        }
    }

    @Override
    public CmInformation findCmDataOfAgent(List<ComponentType> agents, String ctmName, String agentName, String applType) {
        for (ComponentType agent : agents) {
            // Agents are matched on NodeID, not on Name, and agents without SubComponents are
            // skipped. ctmName plays no part in the match; it only goes into the result and the
            // log.
            if (!agentName.equalsIgnoreCase(agent.getComponentKey().getNodeID()) || agent.getSubComponents() == null) {
                continue;
            }
            for (ComponentType cm : agent.getSubComponents().getComponent()) {
                // The first control module with a matching ApplType, on the first matching agent,
                // wins; any later duplicates are ignored.
                if ("CTM_CM".equalsIgnoreCase(cm.getComponentKey().getType())
                        && applType.equalsIgnoreCase(cm.getComponentKey().getApplType())) {
                    return new CmInformation(ctmName, agentName, cm);
                }
            }
        }
        logger.debug("no control module {} on agent {} of {}", applType, agentName, ctmName);
        // Returns null rather than throwing when nothing matches, so callers must check for it.
        return null;
    }

    @Override
    public List<ComponentType> getComponentsForCtm(HttpServletRequest request, String ctmName, String componentType) throws Exception {
        // serversOnly is false so that the answer carries the agents and control modules below
        // each server. EMPTY adds no annotation to this read.
        return findComponentsForCtm(getAuthorizedComponentsList(request, false, Annotation.EMPTY), ctmName, componentType);
    }

    @Override
    public ComponentType getCtmDetails(HttpServletRequest request, String ctmName) throws Exception {
        // serversOnly is true because only server-level components are needed here. The result is
        // null when no server has that name, ignoring case.
        return getAuthorizedComponentsList(request, true, Annotation.EMPTY).stream()
                .filter(c -> "CTM_Server".equalsIgnoreCase(c.getComponentKey().getType())
                        && c.getComponentKey().getName().equalsIgnoreCase(ctmName))
                .findFirst().orElse(null);
    }

    /**
     * A CTM server is on z/OS unless its CTMType attribute says "Distributed".
     */
    @Override
    public boolean isZOSCtm(HttpServletRequest request, String ctmName) throws Exception {
        ComponentType ctm = getCtmDetails(request, ctmName);
        if (ctm == null) {
            throw new NotFoundException("CTM server " + ctmName + " not found");
        }
        // Missing attributes count as not z/OS.
        if (ctm.getAttributes() == null || ctm.getAttributes().getAdditionalAttributes() == null) {
            return false;
        }
        // The result is true only when an attribute named exactly CTMType exists with a non-null
        // value other than Distributed, compared case-sensitively. A missing CTMType, or a null
        // value, gives false, since the empty Optional reaches orElse(false).
        return ctm.getAttributes().getAdditionalAttributes().getAttribute().stream()
                .filter(a -> "CTMType".equals(a.getName())).findFirst()
                .map(AttributeType::getValue).map(type -> !"Distributed".equals(type)).orElse(false);
    }

    @Override
    public SiteStandard getSiteStandard(HttpServletRequest request, int id) throws Exception {
        // The site standard type is fixed; only the id comes from the caller.
        return clientFactory.getClientInstance(request).getSiteStandardById(request, SITE_STANDARD_TYPE, id);
    }

    private String send(HttpServletRequest request, String xmlRequest) throws Exception {
        return clientFactory.getClientInstance(request).sendSyncCmsRequest(request, xmlRequest);
    }

    private static List<ComponentType> parseComponents(String answer) throws Exception {
        // Only Component elements directly under Components become list entries; their nested
        // components arrive inside each entry's SubComponents. An answer without that path, such
        // as an Error answer, gives an empty list.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(COMPONENTS_XPATH, parse(answer), XPathConstants.NODESET);
        Unmarshaller unmarshaller = componentContext().createUnmarshaller();
        List<ComponentType> components = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            // Unmarshalling with a declared type maps a DOM node that is not a JAXB root element.
            // getValue() then drops the JAXBElement wrapper.
            components.add(unmarshaller.unmarshal(nodes.item(i), ComponentType.class).getValue());
        }
        logger.trace("{} top level components in answer", components.size());
        return components;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing applies the JAXP processing limits. The Xerces feature makes any
        // DOCTYPE a parse error, so answers carrying a DTD or entity declarations are rejected. A
        // parser without that feature makes setFeature throw.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static JAXBContext componentContext() throws JAXBException {
        if (componentContext == null) {
            componentContext = JAXBContext.newInstance(ComponentType.class);
        }
        return componentContext;
    }

    private static String escape(String text) {
        // Replaces the five predefined XML entity characters; for example a<b & "c" becomes a&lt;b
        // &amp; &quot;c&quot;. text must not be null. The buffer starts at the input length and
        // grows as entities are added.
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&apos;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
