/*
 * Runs MNRequest and MNFCService's register, compare, search and error paths against the local
 * face API server that TestSdk starts. Faces are small PNGs of stripes, and a different stripe
 * width gives a different face. Outcome collects every kind of callback into one slot, holding
 * either the result or the Integer error code. Its get pumps the main looper until something
 * arrives. Each test first registers persons to get their ids, and then compares or searches
 * against them.
 */
package com.talvetra.mncertification.network;

import com.momo.xscan.bean.MNImage;
import com.momo.xscan.net.http.callback.OnResultCallback;
import com.momo.xscan.utils.Utils;
import com.talvetra.mncertification.MNFCService;
import com.talvetra.mncertification.callback.OnCompareResultCallback;
import com.talvetra.mncertification.callback.OnSearchResultCallback;
import com.talvetra.mncertification.network.bean.CompareResultBean;
import com.talvetra.mncertification.network.bean.CreateSetResultBean;
import com.talvetra.mncertification.network.bean.RegisterResultBean;
import com.talvetra.mncertification.network.bean.UploadResultBean;
import com.talvetra.mncertification.resultbean.CompareResult;
import com.talvetra.mncertification.resultbean.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.talvetra.mncertification.TestSdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MNRequestTest {

    /**
     * The singleton that the init in setUp re-initialises before every test.
     */
    private final MNFCService service = MNFCService.getInstance();

    @Before
    public void setUp() throws Exception {
        init();
    }

    /**
     * Collects the one callback a request ends in: its result, or its error code.
     */
    private static class Outcome<T> implements OnResultCallback<T>, OnCompareResultCallback, OnSearchResultCallback {
        /**
         * Holds either the result object or the error code boxed as an Integer; it stays null
         * until the first callback.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T result) {
            // compareAndSet from null fails the assertion if a second callback arrives for the
            // same request.
            assertTrue(value.compareAndSet(null, result));
        }

        @Override
        public void onError(int code, String msg) {
            assertTrue(value.compareAndSet(null, code));
        }

        @Override
        public void onSuccess(CompareResult result) {
            assertTrue(value.compareAndSet(null, result));
        }

        @Override
        public void onSuccess(SearchResult result) {
            assertTrue(value.compareAndSet(null, result));
        }

        @Override
        public void onFailure(int code, String msg) {
            // Routes the compare and search failure callback to the same slot, so every error is
            // read back as an Integer.
            onError(code, msg);
        }

        @SuppressWarnings("unchecked")
        <R> R get() throws Exception {
            await(() -> value.get() != null);
            return (R) value.get();
        }
    }

    private static String register(File image) throws Exception {
        Outcome<RegisterResultBean> outcome = new Outcome<>();
        MNRequest.register(APP_ID, images(image), outcome);
        // Five copies of one image make up the person, and the id the server assigns is returned.
        return outcome.<RegisterResultBean>get().getData().getPersonId();
    }

    private static String createSet(String appId) throws Exception {
        Outcome<CreateSetResultBean> outcome = new Outcome<>();
        MNRequest.createSet(appId, outcome);
        Object result = outcome.get();
        // Returns the set id on success, or the error code as a string, so a failure can be
        // compared with a literal such as "1003".
        return result instanceof CreateSetResultBean ? ((CreateSetResultBean) result).getData().getSetId() : String.valueOf(result);
    }

    @Test
    public void compareScoresTheSameImageHighAndAnotherLower() throws Exception {
        // Stripe widths 8 and 3 give two different images. The test expects the first compared
        // with itself to score over 99, and the second to score under 80.
        File face = image(8);
        File other = image(3);
        String personId = register(face);

        Outcome<Void> byUrl = new Outcome<>();
        // A file URL to the same image that was registered.
        service.comparePersonWithUrl(face.toURI().toString(), personId, byUrl);
        CompareResult same = byUrl.get();
        assertEquals(personId, same.personId);
        assertTrue(same.score > 99);
        assertEquals(0, same.qualityCode);
        assertTrue(same.beautyScore > 0 && same.beautyScore <= 100);

        Outcome<Void> byFile = new Outcome<>();
        service.comparePersonWithImg(other, personId, byFile);
        assertTrue(byFile.<CompareResult>get().score < 80);

        Outcome<CompareResultBean> byMsg = new Outcome<>();
        List<MNImage> images = images(face);
        // Message variant: the five images are serialised with generatePostPB and then base64
        // encoded.
        MNRequest.comparePersonWithImgMsg(APP_ID, Utils.byte2Base64(MNImage.generatePostPB(images)), personId, byMsg);
        assertTrue(byMsg.<CompareResultBean>get().getData().getScore() > 99);
    }

    @Test
    public void searchListsTheSetsPersonsBestFirstWithinTopNAndThreshold() throws Exception {
        File face = image(5);
        String personId = register(face);
        String otherId = register(image(12));
        // Created after both registrations; the test expects the set to contain both persons
        // registered under this app id.
        String setId = createSet(APP_ID);

        Outcome<Void> byPerson = new Outcome<>();
        // A top N of 50 and a threshold of 0 so that every person in the set comes back.
        service.searchPersonByPersonId(setId, personId, 50, 0f, byPerson);
        List<SearchResult.Person> all = byPerson.<SearchResult>get().persons;
        assertEquals(personId, all.get(0).personId);
        boolean hasOther = false;
        for (int i = 0; i < all.size(); i++) {
            hasOther |= all.get(i).personId.equals(otherId);
            // Scores must never rise down the list: best match first.
            assertTrue(i == 0 || all.get(i).score <= all.get(i - 1).score);
        }
        assertTrue(hasOther);

        Outcome<Void> byUrl = new Outcome<>();
        // A top N of 1 keeps only the best match, which must be the same image's person.
        service.searchPersonByUrl(setId, face.toURI().toString(), 1, 0f, byUrl);
        SearchResult top = byUrl.get();
        assertEquals(10000, top.resultCode);
        assertEquals(1, top.persons.size());
        assertEquals(personId, top.persons.get(0).personId);

        Outcome<Void> byImg = new Outcome<>();
        // A threshold of 99 must drop everyone scoring below it, so only near-identical faces
        // remain.
        service.searchPersonByImg(setId, face, 50, 99f, byImg);
        for (SearchResult.Person person : byImg.<SearchResult>get().persons) {
            assertTrue(person.score >= 99);
        }
    }

    @Test
    public void serverErrorsReachTheCallerAsResultCodes() throws Exception {
        File face = image(6);
        String personId = register(face);
        File notAnImage = File.createTempFile("broken", ".jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());

        // An empty app id is refused when creating a set.
        assertEquals("1003", createSet(""));

        Outcome<Void> unknownPerson = new Outcome<>();
        service.comparePersonWithUrl(face.toURI().toString(), "no-such-person", unknownPerson);
        assertEquals(3002, (int) unknownPerson.<Integer>get());

        Outcome<Void> unknownSet = new Outcome<>();
        service.searchPersonByPersonId("no-such-set", personId, 5, 0f, unknownSet);
        assertEquals(3003, (int) unknownSet.<Integer>get());

        Outcome<Void> missingImage = new Outcome<>();
        // A null URL is reported as an error code through the callback rather than thrown.
        service.comparePersonWithUrl(null, personId, missingImage);
        assertEquals(1001, (int) missingImage.<Integer>get());

        Outcome<Void> unreadableImage = new Outcome<>();
        service.comparePersonWithImg(notAnImage, personId, unreadableImage);
        assertEquals(3001, (int) unreadableImage.<Integer>get());

        Outcome<RegisterResultBean> brokenBase = new Outcome<>();
        MNRequest.register(APP_ID, images(notAnImage), brokenBase);
        // Registering with images that can't be read yields its own code, separate from the
        // compare case above.
        assertEquals(2010, (int) brokenBase.<Integer>get());

        Outcome<UploadResultBean> unreachable = new Outcome<>();
        // The request and the wait for its callback both happen while the server is down.
        // Returning only after get makes sure the error lands before the server restarts on the
        // same port.
        withServerDown(() -> {
            MNRequest.uploadBaseImgs(images(face), APP_ID, unreachable);
            return unreachable.get();
        });
        // The slot is already filled, so this read returns at once.
        assertEquals(1002, (int) unreachable.<Integer>get());

        // A failed compare and an upload that can't reach the server are written to the session log.
        String log = pushedLog();
        // pushedLog flushes the log first, so these entries come from this test only; setUp
        // already pushed what earlier tests left.
        assertTrue(log, log.contains("\"network_error_code\":\"10012\""));
        assertTrue(log, log.contains("\"network_result\":\"3002\""));
        assertTrue(log, log.contains("uploadBaseImg-1002-onError"));
    }
}
