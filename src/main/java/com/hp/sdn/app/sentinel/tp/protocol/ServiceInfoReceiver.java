/*
 * Turns a ConfirmationResponse into an asynchronous ServiceInfo request. The constructor fixes a
 * RequestForm with host info and the requested data and metadata versions. apply serialises that
 * form to XML and POSTs it to the base URL plus the info path, with the confirmation's service key
 * in the RSKey cookie. It then maps the successful response body back to ServiceInfo. Because it
 * is a Func1, it can be chained after whatever step produces the confirmation.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.asynchttp.HttpResponseWithContent;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ConfirmationResponse;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.RequestForm;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceInfoReceiver implements Func1<ConfirmationResponse, Future<ServiceInfo>> {

    private static final Logger logger = LoggerFactory.getLogger(ServiceInfoReceiver.class);

    private static final String RS_KEY_COOKIE = "RSKey";

    private final ExecutorService executor;
    private final String baseURL;
    /**
     * Built once in the constructor and only read afterwards, so repeated apply calls send the
     * same body.
     */
    private final RequestForm rf;

    /**
     * Timeouts in milliseconds passed to the request builder.
     */
    private final int DEFAULT_CONNECT_TIMEOUTMS = 30 * 1000; // 30 seconds
    private final int DEFAULT_READ_TIMEOUTMS = 60 * 1000; // 60 seconds

    public ServiceInfoReceiver(ExecutorService executor, String baseURL, String version, String metaVersion, String key) {
        this.executor = executor;
        this.baseURL = baseURL;

        this.rf = new RequestForm();
        this.rf.setHostInfo(HostInfoBuilder.getHostInfo(key));

        // Only an empty string is logged; a null version falls back silently.
        if ((version != null) && (version.isEmpty())) {
            logger.warn("TP ServiceInfo request for empty version. Use initial version");
        }

        this.rf.setVersion((version == null) || (version.isEmpty()) ? "1.0.0.0" : version);
        this.rf.setMetaVersion((metaVersion == null) || (metaVersion.isEmpty()) ? "1.0.0.0" : metaVersion);
    }

    @Override
    public Future<ServiceInfo> apply(ConfirmationResponse confirmation) {
        String requestXml;
        try {
            requestXml = TPXMLContext.toXML(rf);
        } catch (Exception e) {
            // A serialisation failure is returned as a failed future rather than thrown, so
            // callers handle every error the same way.
            return Futures.failure(e);
        }
        String url = baseURL + TPPaths.INFO_DB_PATH;
        logger.debug("Executing TippingPoint ServiceInfo request to {}", url);

        return TPHttpRequestBuilder
                .builder()
                .withURL(url)
                .withMethod("POST")
                .withCookie(RS_KEY_COOKIE, confirmation.getServiceKey())
                .withContent(requestXml, "application/xml")
                .withConnectTimeout(DEFAULT_CONNECT_TIMEOUTMS)
                .withReadTimeout(DEFAULT_READ_TIMEOUTMS)
                .build().getSuccessString(executor)
                .map(new Func1<HttpResponseWithContent<String>, ServiceInfo>() {
                    @Override
                    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                    public ServiceInfo apply(HttpResponseWithContent<String> resp) throws Exception {
                        ServiceInfo si = TPXMLContext.fromXML(resp.content(), ServiceInfo.class);
                        logger.debug("Received service info response: {}, {}", si.getStatus(), si.getMessage());
                        // A non-zero status means the server refused the request; the status and
                        // message are carried in a TPProtocolError instead of a ServiceInfo being
                        // returned.
                        if (si.getStatus() != 0) {
                            throw new TPProtocolError(si.getStatus(), si.getMessage());
                        }
                        return si;
                    }
                });
    }

}
