/*
 * Serves host HTTP requests, dispatching each one by its path or by its FSMSCommand query
 * parameter. Paths under the installation package prefix stream a file through the
 * FileDownloadHandler, under a shared limit on concurrent downloads. Every other request is routed
 * by command to the version handler, the public key handler, an upload handler chosen by the Type
 * parameter, or the policy file handler, which serves type 4 only. Parameters are read from the
 * raw query string and URL-decoded. Failures become a HostInterfaceException carrying an HTTP
 * status, which handleRequest writes back.
 */
package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.util.ServletUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionException;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.HttpRequestMethodNotSupportedException;

public class HostInterfaceHandler implements HttpRequestHandler {

    /**
     * Prefix matched against getPathInfo; whatever follows it is the file name handed to the
     * installation download handler.
     */
    private static final String INSTALLATION_PACKAGE_PATH = "/commdir/install/distrib/";

    /**
     * Constant names must match the FSMSCommand value exactly, since getCommand uses valueOf,
     * which is case-sensitive.
     */
    enum Command {
        GetVersion,
        UploadPackage,
        CompileName,
        DownloadPackage,
        GetPackage,
        GetPublicKey,
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maps the numeric Type parameter to the upload handler for that package type; a type with no
     * entry is rejected with 400.
     */
    private final Map<Integer, HostPackageUploadHandler> packageTypeToHandlerMap;

    private final HostPackageDownloadHandler policyFileDownloadHandler;

    private final FileDownloadHandler installationPackageDownloadHandler;

    private final HttpRequestHandler versionHandler;

    private final HttpRequestHandler publicKeyHandler;

    /**
     * Limit applied only to installation package downloads; policy file downloads are not counted
     * against it.
     */
    private final int maxSimultaneousPackageDownloads;

    /**
     * Number of installation downloads in progress across all request threads, raised before each
     * attempt and lowered in a finally block.
     */
    private final AtomicInteger simultaneousPackageDownloadCount = new AtomicInteger(0);

    /**
     * @param policyFileDownloadHandler Download handler for packages of type 4
     */
    public HostInterfaceHandler(
            Map<Integer, HostPackageUploadHandler> packageTypeToHandlerMap,
            HostPackageDownloadHandler policyFileDownloadHandler,
            FileDownloadHandler installationPackageDownloadHandler,
            HttpRequestHandler versionHandler,
            HttpRequestHandler publicKeyHandler,
            int maxSimultaneousPackageDownloads) {
        AssertUtils.checkParamIsNotNull(packageTypeToHandlerMap);
        AssertUtils.checkContainsNoNulls(packageTypeToHandlerMap.keySet());
        AssertUtils.checkContainsNoNulls(packageTypeToHandlerMap.values());
        AssertUtils.checkParamIsNotNull(policyFileDownloadHandler);
        AssertUtils.checkParamIsNotNull(installationPackageDownloadHandler);
        AssertUtils.checkParamIsNotNull(versionHandler);
        AssertUtils.checkParamIsNotNull(publicKeyHandler);
        // Zero is allowed and makes every installation package download fail with 409.
        AssertUtils.checkParam(
                maxSimultaneousPackageDownloads >= 0,
                "maxSimultaneousPackageDownloads must be >= 0");
        this.packageTypeToHandlerMap = FCollections.unmodifiableMapCopy(packageTypeToHandlerMap);
        this.policyFileDownloadHandler = policyFileDownloadHandler;
        this.installationPackageDownloadHandler = installationPackageDownloadHandler;
        this.versionHandler = versionHandler;
        this.publicKeyHandler = publicKeyHandler;
        this.maxSimultaneousPackageDownloads = maxSimultaneousPackageDownloads;
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try {
            // The path check comes first, so such requests need no FSMSCommand parameter.
            if (isInstallationPackageDownloadRequest(request)) {
                downloadInstallationPackage(request, response);
            }
            else {
                switch (getCommand(request)) {
                case GetVersion:
                    versionHandler.handleRequest(request, response);
                    break;
                case UploadPackage:
                    uploadPackageFromHost(request, response);
                    break;
                case CompileName:
                    getPolicyFileDownloadUri(request, response);
                    break;
                case DownloadPackage:
                // Both commands share one path; downloadPolicyFile decides between lookup by file
                // name and lookup by identities.
                case GetPackage:
                    downloadPolicyFile(request, response);
                    break;
                case GetPublicKey:
                    publicKeyHandler.handleRequest(request, response);
                    break;
                }
            }
        }
        catch (HostInterfaceException ex) {
            // The status carried by the exception is sent unchanged, and the message, when
            // present, becomes the body.
            response.setStatus(ex.getStatusCode());

            String errorMessage = ex.getMessage();
            if (errorMessage != null) {
                ServletUtils.sendResponseContent(response, errorMessage);
            }
        }
        catch (Exception ex) {
            if (ex instanceof TransactionException) {
                logger.error("Error in transaction management while handling HTTP host request", ex);
            }
            // Any other unhandled error
            response.setStatus(409);
        }
    }

    private boolean isInstallationPackageDownloadRequest(HttpServletRequest request) {
        return request.getPathInfo() != null &&
               request.getPathInfo().startsWith(INSTALLATION_PACKAGE_PATH);
    }

    private void downloadInstallationPackage(HttpServletRequest request, HttpServletResponse response)
            throws IOException, HostInterfaceException {
        final ServletOutputStream out = response.getOutputStream();
        try {
            // The count is raised before the comparison and always lowered in the finally block,
            // even on rejection. With a limit of 2 and two downloads running, a third sees 2 and
            // is rejected, and the count goes to 3 and then back to 2.
            if (simultaneousPackageDownloadCount.getAndIncrement() >= maxSimultaneousPackageDownloads) {
                throw new RetryLaterException(
                        "Maximum count of allowed simultaneous package retrieval requests is exceeded");
            }
            // For the path '/commdir/install/distrib/a/b.zip', the handler receives 'a/b.zip'.
            installationPackageDownloadHandler.downloadFile(
                    request.getPathInfo().substring(INSTALLATION_PACKAGE_PATH.length()), out);
            out.flush();
        }
        catch (BadRequestException e) {
            throw new HostInterfaceException(400, e);
        }
        catch (NotFoundException e) {
            throw new HostInterfaceException(404, e);
        }
        catch (RetryLaterException e) {
            throw new HostInterfaceException(409, e);
        }
        finally {
            simultaneousPackageDownloadCount.decrementAndGet();
        }
    }

    private Command getCommand(HttpServletRequest request) throws HostInterfaceException {
        String command = getQueryParameter(request, "FSMSCommand");
        if (StringUtils.isNullOrEmpty(command)) {
            throw new HostInterfaceException(400, "Missing FSMSCommand parameter");
        }
        try {
            // An unknown or wrongly cased command name makes valueOf throw
            // IllegalArgumentException, which is answered with 400.
            return Command.valueOf(command);
        }
        catch (IllegalArgumentException e) {
            throw new HostInterfaceException(400, "Unknown FSMSCommand: " + command, e);
        }
    }

    private void uploadPackageFromHost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, HostInterfaceException, HttpRequestMethodNotSupportedException {
        try {
            // Only POST carries a package body; other methods fail here, before the Type or the
            // identities are read.
            assertMethodIs("POST", request);

            HostPackageUploadHandler handler = getHandler(request);
            List<String> identities = getHostIdentities(request);

            // The request body stream goes to the handler unread, and the string it returns is
            // written back as the response.
            String responseString = handler.uploadPackage(identities, request.getInputStream());

            ServletUtils.sendResponseContent(response, responseString);
        }
        catch (NotFoundException e) {
            throw new HostInterfaceException(404, e);
        }
        catch (BadRequestException e) {
            throw new HostInterfaceException(400, e);
        }
    }

    private void getPolicyFileDownloadUri(HttpServletRequest request, final HttpServletResponse response)
            throws HostInterfaceException, IOException {
        try {
            assertPackageTypeIsPolicy(request);

            List<String> identities = getHostIdentities(request);

            String fileName = policyFileDownloadHandler.getFileName(identities);
            // The reply is a relative URI for the host to call next; it leads to
            // downloadPolicyFile through the DownloadPackage command and the FileName parameter.
            ServletUtils.sendResponseContent(response,
                    "/fsms/fsmsh.dll?FSMSCommand=DownloadPackage&Type=4&FileName=" + fileName);
        }
        catch (NotFoundException e) {
            throw new HostInterfaceException(404, e);
        }
        catch (BadRequestException e) {
            throw new HostInterfaceException(400, e);
        }
    }

    private void downloadPolicyFile(HttpServletRequest request, HttpServletResponse response)
            throws HostInterfaceException, IOException {
        try {
            assertPackageTypeIsPolicy(request);

            // Counter stays null when absent, and PrettyFormat is on only for the exact value
            // 'true'.
            String counter = getQueryParameter(request, "Counter");
            boolean prettyFormat = "true".equals(getQueryParameter(request, "PrettyFormat"));

            final ServletOutputStream out = response.getOutputStream();

            String fileName = getFileNameParameter(request);
            // A file name from an earlier CompileName reply selects downloadPackage; without one,
            // the package is looked up by the host identities.
            if (fileName != null) {
                policyFileDownloadHandler.downloadPackage(fileName, counter, prettyFormat, out);
            }
            else {
                List<String> identities = getHostIdentities(request);

                policyFileDownloadHandler.getPackage(identities, counter, prettyFormat, out);
            }

            out.flush();
        }
        catch (NotModifiedException e) {
            throw new HostInterfaceException(304, e);
        }
        catch (NotFoundException e) {
            throw new HostInterfaceException(404, e);
        }
        catch (BadRequestException e) {
            throw new HostInterfaceException(400, e);
        }
        catch (RetryLaterException e) {
            throw new HostInterfaceException(409, e);
        }
    }

    private String getFileNameParameter(HttpServletRequest request) {
        // Both "FileName" and "Filename" spellings are accepted
        String fileName = getQueryParameter(request, "FileName");
        if (fileName != null) {
            return fileName;
        }
        return getQueryParameter(request, "Filename");
    }

    private void assertPackageTypeIsPolicy(HttpServletRequest request) throws HostInterfaceException {
        Integer type = getPackageType(request);
        // Only type 4 is served by the policy handler; a missing or non-numeric Type has already
        // been answered with 400 by getPackageType.
        if (type.intValue() != 4) {
            throw new HostInterfaceException(400, "Unknown package type: " + type);
        }
    }

    private void assertMethodIs(String expectedMethod, HttpServletRequest request)
            throws HttpRequestMethodNotSupportedException {
        String method = request.getMethod();
        if (!expectedMethod.equals(method)) {
            // This Spring exception is not a HostInterfaceException, so handleRequest answers it
            // with 409.
            throw new HttpRequestMethodNotSupportedException(
                method, new String[] { expectedMethod });
        }
    }

    private HostPackageUploadHandler getHandler(HttpServletRequest request)
            throws HostInterfaceException {
        Integer type = getPackageType(request);
        HostPackageUploadHandler handler = packageTypeToHandlerMap.get(type);
        if (handler == null) {
            throw new HostInterfaceException(400, "Unknown package type: " + type);
        }
        return handler;
    }

    private Integer getPackageType(HttpServletRequest request) throws HostInterfaceException {
        final String parameterName = "Type";
        String type = getQueryParameter(request, parameterName);
        if (StringUtils.isNullOrEmpty(type)) {
            throw new HostInterfaceException(400,
                    "Missing " + parameterName + " parameter");
        }
        try {
            return IntegerUtils.asInteger(IntegerUtils.parseInt(type));
        }
        catch (FNumberFormatException e) {
            throw new HostInterfaceException(400,
                    "Invalid package type: " + type, e);
        }
    }

    private List<String> getHostIdentities(HttpServletRequest request) {
        List<String> identities = new ArrayList<String>();

        // Reads Identity0, Identity1 and so on until the first absent index. With Identity0 and
        // Identity2 present, only Identity0 is returned; with no Identity0, the list is empty.
        int i = 0;
        for (;;) {
            String name = "Identity" + Integer.toString(i++);
            String identity = getQueryParameter(request, name);
            if (identity == null) {
                break;
            }
            // Identities are case-insensitive
            identities.add(StringUtils.toLowerCase(identity));
        }

        return identities;
    }

    /**
     * Returns URL-decoded parameter value from request query string.
     */
    private String getQueryParameter(HttpServletRequest request, String parameterName) {
        String queryString = request.getQueryString();
        if (queryString != null) {
            // Finds the first 'name=' in the raw query string that is followed by at least one
            // character other than '&' or '='. An empty value such as 'Type=' does not match and
            // reads as null.
            Pattern pattern = Pattern.compile(parameterName + "=([^&=]+)");
            Matcher matcher = pattern.matcher(queryString);

            if (matcher.find()) {
                return decode(matcher.group(1));
            }
        }

        return null;
    }

    private String decode(String s) {
        try {
            // Every Java platform must support UTF-8, so the catch only satisfies the checked
            // signature.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
