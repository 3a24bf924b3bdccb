/*
 * Runs the two asynchronous operations this component offers against a remote reputation service:
 * fetching a data update and checking whether a key is accepted. getUpdate chains futures so that
 * each step starts only after the previous one succeeds: the activation request, then the
 * service-info request, then a new temporary directory paired with that info, then DataReceiver
 * downloading the data and meta files into that directory. validateKey sends the same activation
 * request but always maps the outcome, success or exception, to a KeyValidationResult. Beyond the
 * static logger, calls share no state.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.protocol.ConfirmationReceiver;
import com.hp.sdn.app.sentinel.tp.protocol.DataReceiver;
import com.hp.sdn.app.sentinel.tp.protocol.ServiceInfoReceiver;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;
import com.hp.sdn.app.sentinel.tp.protocol.TPInfo;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ConfirmationResponse;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code TPProtocolServiceManager} is a TippingPoint service manager which allows to request a reputation data
 * update from TippingPoint. The {@code TPProtocolServiceManager} also allows to validate a TippingPoint key.
 *
 */
@Component
@Service
public class TPProtocolServiceManager implements TPProtocolService {

    private static final Logger logger = LoggerFactory.getLogger(TPProtocolServiceManager.class.getName());

    /**
     * Files.createTempDirectory adds random characters after this prefix, so every update gets its
     * own directory under the default temporary location.
     */
    private static final String RECEIVE_DIR_PREFIX = "tp-received-temp-";


    /**
     * {@inheritDoc}
     */
    @Override
    public Future<TPData> getUpdate(ExecutorService executor, String baseURL, String key, String dataVersion,
            String metaVersion) {
        logger.info("Initiating TippingPoint update from {}, for dataVersion={}, metaVersion={}", baseURL, dataVersion,
                metaVersion);
        // @formatter:off
        return ConfirmationReceiver.receive(executor, baseURL, key)
                .flatMap(new ServiceInfoReceiver(executor, baseURL, dataVersion, metaVersion, key))
                .map(new Func1<ServiceInfo, TPInfo>() {

                    @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                    @Override
                    public TPInfo apply(ServiceInfo serviceInfo) throws IOException {
                        // The service info and this new directory travel together as TPInfo, and
                        // DataReceiver resolves every downloaded block and meta file against this
                        // directory.
                        Path dir = Files.createTempDirectory(RECEIVE_DIR_PREFIX);
                        return new TPInfo(serviceInfo, dir);
                    };

                })
                .flatMap(new DataReceiver(executor, metaVersion));
        // @formatter:on
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<KeyValidationResult> validateKey(ExecutorService executor, String baseURL, String key) {
        // @formatter:off
        return ConfirmationReceiver.receiveRawResponse(executor, baseURL, key)
            .map(new Func1<ConfirmationResponse, KeyValidationResult>() {

                @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                @Override
                public KeyValidationResult apply(ConfirmationResponse response) {
                    // A response that parsed is marked validated whatever its code; isValid
                    // additionally requires the code to be zero.
                    return new KeyValidationResult(response.getResponseCode(), response.getResponseMsg());
                }
            })
            .recover(new Func1<Exception, KeyValidationResult>() {

                @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                @Override
                public KeyValidationResult apply(Exception e) {
                    // Any exception, such as a connection failure or an unparseable body, becomes
                    // an unvalidated result carrying the exception message, so callers read the
                    // outcome from the result rather than from a failed future.
                    logger.warn("Error receiving ConfirmationResponse", e);
                    return new KeyValidationResult(e.getMessage());
                }

            });
        // @formatter:on
    }

    /**
     * Immutable outcome of a key check. The public constructor sets validated to true and copies
     * the server's code and message. The message-only constructor records a failure with code -1.
     */
    public static final class KeyValidationResult {

        public final boolean validated;
        public final int code;
        @SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public final String message;

        private KeyValidationResult(boolean validated, int code, String message) {
            this.validated = validated;
            this.code = code;
            this.message = message;
        }

        public KeyValidationResult(int code, String message) {
            this(true, code, message);
        }

        /**
         * Used when no response could be obtained; -1 keeps isValid false even apart from the
         * validated flag.
         */
        public KeyValidationResult(String message) {
            this(false, -1, message);
        }

        /**
         * Example: code 0 from the server gives true; code 3 from the server gives false although
         * validated is true; an exception gives validated false with code -1, so false.
         */
        public boolean isValid() {
            return validated && code == 0;
        }
    }
}
