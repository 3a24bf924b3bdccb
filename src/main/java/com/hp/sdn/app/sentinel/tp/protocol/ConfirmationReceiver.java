/*
 * Performs the activation handshake. It marshals an activation form holding the key and host
 * information to XML, POSTs it to the service's authenticate path under baseURL, and unmarshals
 * the reply body into a ConfirmationResponse. receiveRawResponse hands back whatever code the
 * server sent. receive builds on it and fails with TPProtocolError when that code is nonzero. The
 * static helpers create a new instance for each call, so no request state is reused.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.asynchttp.HttpResponseWithContent;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ActivationForm;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ConfirmationResponse;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.util.concurrent.ExecutorService;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfirmationReceiver {

    private static final Logger logger = LoggerFactory.getLogger(ConfirmationReceiver.class);

    private final ExecutorService executor;
    private final String baseURL;
    private final String key;
    /**
     * Connect and read limits in milliseconds, 30 and 60 seconds, passed to every activation
     * request.
     */
    private final int DEFAULT_CONNECT_TIMEOUTMS = 30000;
    private final int DEFAULT_READ_TIMEOUTMS = 60000;

    public ConfirmationReceiver(ExecutorService executor, String baseURL, String key) {
        this.executor = executor;
        this.baseURL = baseURL;
        this.key = key;
    }

    /**
     * The form carries the key twice, once directly and once as the argument to HostInfoBuilder; a
     * JAXB marshalling error propagates as JAXBException.
     */
    private static String buildActivationForm(String key) throws JAXBException {
        // @formatter:off
        ActivationForm af = new ActivationForm();
        af.setHostInfo(HostInfoBuilder.getHostInfo(key));
        af.setKey(key);
        return TPXMLContext.toXML(af);
    }

    public Future<ConfirmationResponse> receiveRawResponse() {
        final String activationForm;
        // Failures while building the form are returned as a failed future, so callers see every
        // error through the future and not as a thrown exception.
        try {
            activationForm = buildActivationForm(key);
        } catch (Exception e) {
            return Futures.failure(e);
        }
        // The path is appended to baseURL exactly as given, with no separator handling.
        String url = baseURL + "/TMC/repSMAuthenticate";
        logger.debug("Executing TippingPoint activation request to {}", url);

        // @formatter:off
        return TPHttpRequestBuilder.builder()
                .withURL(url)
                .withMethod("POST")
                .withContent(activationForm, "application/xml")
                .withConnectTimeout(DEFAULT_CONNECT_TIMEOUTMS)
                .withReadTimeout(DEFAULT_READ_TIMEOUTMS)
                .build()
                .getSuccessString(executor)
                .map(new Func1<HttpResponseWithContent<String>, ConfirmationResponse>() {

                    @Override
                    @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                    public ConfirmationResponse apply(HttpResponseWithContent<String> response) throws Exception {
                        // The body text is unmarshalled as a ConfirmationResponse; XML that does
                        // not match makes apply throw.
                        return TPXMLContext.fromXML(response.content(), ConfirmationResponse.class);
                    }
                });
    }

    public Future<ConfirmationResponse> receive() {
        // @formatter:off
        return receiveRawResponse().map(new Func1<ConfirmationResponse, ConfirmationResponse>() {

            @Override
            @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public ConfirmationResponse apply(ConfirmationResponse cr) {
                // Only code 0 passes through unchanged. For example, code 2 is logged and turned
                // into a TPProtocolError carrying code 2 and the server's message.
                if (cr.getResponseCode() != 0) {
                    logger.warn("Activation request error: code={}, message={}",
                            cr.getResponseCode(), cr.getResponseMsg());
                    throw new TPProtocolError(cr.getResponseCode(), cr.getResponseMsg());
                }
                return cr;
            }

        });
    }

    /**
     * A single-use convenience entry point that getUpdate uses as the first step of an update.
     */
    public static Future<ConfirmationResponse> receive(ExecutorService executor, String baseURL, String key) {
        return new ConfirmationReceiver(executor, baseURL, key).receive();
    }

    public static Future<ConfirmationResponse> receiveRawResponse(ExecutorService executor, String baseURL, String key) {
        return new ConfirmationReceiver(executor, baseURL, key).receiveRawResponse();
    }

}
