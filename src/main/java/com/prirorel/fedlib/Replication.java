/*
 * Replicates between the local Cloudant Sync document store and a remote CouchDB database whose
 * URI, with user and password, is built from ConfigVar values. The constructor must run first: it
 * builds that URI, a REST client and, when SSL setup succeeds, an interceptor that the filtered
 * pull and push attach to each request. Every replication method starts its replicators, blocks on
 * a latch handed to a Listener, then checks the final state and prints either the errors or the
 * document and batch counts. After a successful push or full sync, the REST server is notified
 * with a POST.
 */
package com.prirorel.fedlib;

import android.text.TextUtils;
import android.util.Log;

import com.cloudant.http.HttpConnectionRequestInterceptor;
import com.cloudant.http.internal.interceptors.SSLCustomizerInterceptor;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.replication.PullFilter;
import com.cloudant.sync.replication.PushFilter;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorBuilder;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.ssl.SSLContexts;
import org.json.JSONArray;

/* Replicates the local document store with the remote server */
public class Replication {

    /**
     * Used after a successful push or full sync to post a completion notice to the REST server.
     */
    private RestAPIClient mRestClient;
    DocumentStore mDocumentStore = null;
    URI mUri = null;

    /* SSL variables */
    private SSLCustomizerInterceptor mSSLInterceptor;
    private HostnameVerifier mHostVerifier;
    private SSLSocketFactory mSSLSocketFactory;

    /* Replication constructor */
    public Replication(DocumentStore ds) {
        mDocumentStore = ds;
        setURI();
        mRestClient = new RestAPIClient(ConfigVar.M_REMOTE_REST_SERVER, ConfigVar.M_REMOTE_REST_PORT);
        mRestClient.setSecureProtocol(ConfigVar.HTTPS_SERVER);
        // setSSL also assigns mHostVerifier as a side effect, so it must run before the null check
        // below; if setSSL returns null, mSSLInterceptor is left null.
        mSSLSocketFactory = setSSL();
        if (mSSLSocketFactory != null && mHostVerifier != null) {
            mSSLInterceptor = new SSLCustomizerInterceptor(mSSLSocketFactory, mHostVerifier);
        }
    }

    /* SSL socket factory and hostname verifier setup */
    private SSLSocketFactory setSSL() {
        // Accepts the chain if the issuer DN of any certificate in it, not only the leaf, contains
        // the substring; the loop does not stop at the first match, and an empty chain returns
        // false.
        final TrustStrategy trustStrategy = new TrustStrategy() {
            @Override
            public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                boolean bVal = false;
                for (int i = 0; i < chain.length; i++) {
                    String result = chain[i].getIssuerDN().toString();
                    if (result.contains("trusted-issuer.example")) {
                        bVal = true;
                    }
                }
                return bVal;
            }
        };

        // Decides from the subject DN of the first peer certificate, not from the hostname
        // argument; an empty chain or an unverified peer yields false.
        mHostVerifier = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                try {
                    javax.security.cert.X509Certificate certArr[] = session.getPeerCertificateChain();
                    if (certArr.length > 0)
                        return certArr[0].getSubjectDN().toString().contains("trusted-issuer.example");
                } catch (SSLPeerUnverifiedException exSSL) {
                    Log.e("Cert ex: ", exSSL.toString());
                    return false;
                }
                return false;
            }
        };

        SSLContext sslContext;
        try {
            // With a null key store, Apache's builder wraps the platform default trust manager: a
            // chain the strategy accepts is trusted at once, otherwise the default check still
            // decides.
            sslContext = SSLContexts.custom().loadTrustMaterial(null, trustStrategy).build();
        } catch (KeyManagementException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (KeyStoreException e) {
            return null;
        }

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(3000)
                .setConnectionRequestTimeout(3000)
                .setSocketTimeout(45000)
                .build();
        // Sockets from this factory use the custom trust rules; the caller pairs it with
        // mHostVerifier in the interceptor.
        return sslContext.getSocketFactory();
    }

    /* Setting up the REMOTE DB URL */
    public void setURI() {
        String URL = (ConfigVar.HTTPS_COUCH) ? "https://" : "http://";
        mUri = URI.create(URL + ConfigVar.REMOTE_COUCHDB_USER + ":" + ConfigVar.REMOTE_COUCHDB_PWD + "@" +
                ConfigVar.REMOTE_COUCHDB_HOST + "/" + ConfigVar.REMOTE_COUCHDB_NAME);
    }

    /* PULLREPLICATION, Server TO device */
    public void pullReplicate(List<String> encounterList) {
        List<HttpConnectionRequestInterceptor> interceptorList = new ArrayList<>();
        // The same interceptor instance is shared by every replication this object starts.
        interceptorList.add(mSSLInterceptor);
        // CouchDB's built-in _doc_ids filter expects a JSON array string, so ["e1","e2"] becomes
        // doc_ids='["e1","e2"]' and only those ids are pulled.
        Replicator replicator = ReplicatorBuilder.pull().from(mUri)
                .filter(new PullFilter("_doc_ids", Collections.singletonMap("doc_ids", new JSONArray(encounterList).toString())))
                .to(mDocumentStore).addRequestInterceptors(interceptorList).build();
        CountDownLatch latch = new CountDownLatch(1);
        // The listener gets the latch so its events can release the wait below; one count matches
        // the single replicator.
        Listener listener = new Listener(latch);
        replicator.getEventBus().register(listener);
        replicator.start();
        try {
            // If the wait is interrupted, execution falls through to the state check, which then
            // most likely reports an error.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Unregistering keeps this per-call listener from receiving events after the method
        // returns.
        replicator.getEventBus().unregister(listener);
        if (replicator.getState() != Replicator.State.COMPLETE) {
            System.err.println("Error replicating FROM remote");
            System.err.println(listener.errors);
        } else {
            System.out.println(String.format("Replicated %d documents in %d batches",
                    listener.documentsReplicated, listener.batchesReplicated));
        }
    }

    /* LocalTOREMOTEREPLICATION, Device TO server */
    public void pushReplicate(final ArrayList<String> allowedTypes, final HashSet<String> tobeuploaded) {
        /* Collects the ids of the documents accepted by the filter */
        final ArrayList<String> docIds = new ArrayList<>();
        // Example: a live document whose id is in tobeuploaded, with type "note" listed in
        // allowedTypes, mLocked true and mShared false, is pushed and its id recorded; mLocked
        // false or mShared true skips it.
        PushFilter filter = new PushFilter() {
            @Override
            public boolean shouldReplicateDocument(DocumentRevision rev) {
                if (rev.isDeleted())
                    return false;
                if (!tobeuploaded.contains(rev.getId()))
                    return false;
                Map<String, Object> map = rev.getBody().asMap();
                // A document missing any of type, mLocked or mShared is never pushed.
                if (map.get("type") != null && map.get("mLocked") != null && map.get("mShared") != null) {
                    String docType = map.get("type").toString();
                    // These flags must be stored as JSON booleans; another type throws
                    // ClassCastException inside the filter.
                    boolean locked = (Boolean) map.get("mLocked");
                    boolean shared = (Boolean) map.get("mShared");
                    if (!allowedTypes.contains(docType) || !locked || shared)
                        return false;
                    // Only ids the filter accepts are collected, so docIds lists exactly what this
                    // push was allowed to send.
                    docIds.add(rev.getId());
                    Log.i("Replication", rev.getId());
                    return true;
                }
                return false;
            }
        };
        List<HttpConnectionRequestInterceptor> interceptorList = new ArrayList<>();
        interceptorList.add(mSSLInterceptor);
        Replicator replicator = ReplicatorBuilder.push().from(mDocumentStore).to(mUri).filter(filter)
                .addRequestInterceptors(interceptorList).build();
        CountDownLatch latch = new CountDownLatch(1);
        Listener listener = new Listener(latch);
        replicator.getEventBus().register(listener);
        replicator.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        replicator.getEventBus().unregister(listener);
        if (replicator.getState() != Replicator.State.COMPLETE) {
            System.err.println("Error replicating To remote");
            System.err.println(listener.errors);
        } else {
            StringBuffer resultCode = new StringBuffer("");
            // Ids ["a","b"] become "a,b"; the POST is skipped when nothing passed the filter.
            String commaSeparatedencs = TextUtils.join(",", docIds);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("encounterList", commaSeparatedencs);
            if (docIds.size() > 0) {
                mRestClient.handlePostRequest(RestAPIClient.REPLICATION_COMPLETE, true, postParams,
                        resultCode, FedLibController.AWS_GWY_KEY);
            }
            System.out.println(String.format("Replicated %d documents in %d batches",
                    listener.documentsReplicated, listener.batchesReplicated));
        }
    }

    /* No filter, a FULL SYNC */
    void fullSyncReplicate() {
        // These replicators get no request interceptors, unlike the filtered pull and push.
        Replicator pullReplicator = ReplicatorBuilder.pull().from(mUri).to(mDocumentStore).build();
        Replicator pushReplicator = ReplicatorBuilder.push().to(mUri).from(mDocumentStore).build();

        // one count per replicator
        CountDownLatch latch = new CountDownLatch(2);
        Listener listener = new Listener(latch);

        // One listener serves both replicators, so its counts and errors are totals across pull
        // and push.
        pullReplicator.getEventBus().register(listener);
        pullReplicator.start();
        pushReplicator.getEventBus().register(listener);
        pushReplicator.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pullReplicator.getEventBus().unregister(listener);
        pushReplicator.getEventBus().unregister(listener);

        // Pull failure is reported first; when both fail, only the pull message is printed, though
        // the errors come from both.
        if (pullReplicator.getState() != Replicator.State.COMPLETE) {
            System.err.println("Error replicating FROM remote");
            System.err.println(listener.errors);
        } else if (pushReplicator.getState() != Replicator.State.COMPLETE) {
            System.err.println("Error replicating TO remote");
            System.err.println(listener.errors);
        } else {
            StringBuffer resultCode = new StringBuffer("");
            Map<String, String> postParams = new HashMap<>();
            // The device id identifies which device completed the full sync.
            postParams.put("devId", FedLibController.getInstance().mDeviceID);
            mRestClient.handlePostRequest(RestAPIClient.POST_REPLICATION_UPDATE, false, postParams, resultCode);
            System.out.println(String.format("Replicated %d documents in %d batches",
                    listener.documentsReplicated, listener.batchesReplicated));
        }
    }
}
