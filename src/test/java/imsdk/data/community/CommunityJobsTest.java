package imsdk.data.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imsdk.data.IMMyself;
import imtest.StubTestCase;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/** Jobs 24 and 25: community writes over the socket, reads over HTTP from the stub. */
public class CommunityJobsTest extends StubTestCase {
    /** Records the outcome of any community call. */
    private static class Got implements IMMyself.OnActionListener, IMMyself.OnActionResultListener,
            IMCommunity.OnGetDynamicTopicsListener, IMCommunity.OnGetCommInfoListListener,
            IMCommunity.OnGetUserInfoListListener, IMCommunity.OnGetTopicInfoListener,
            IMCommunity.onDownloadImageListener {
        volatile boolean done;
        volatile Object value;
        volatile boolean over;
        volatile String error;

        public void onSuccess() {
            done = true;
        }

        public void onSuccess(Object result) {
            value = result;
            done = true;
        }

        public void onSuccess(List list, boolean isOver) {
            value = list;
            over = isOver;
            done = true;
        }

        public void onSuccess(CMTopicInfo topicInfo) {
            onSuccess((Object) topicInfo);
        }

        public void onSuccess(String url, Bitmap bitmap) {
            onSuccess((Object) bitmap);
        }

        public void onProgress(double percent) {
        }

        public void onFailure(String error) {
            this.error = error;
            done = true;
        }

        public void onFailure(int code, String error) {
            onFailure(code + " " + error);
        }
    }

    private Got call(Consumer<Got> action) throws Exception {
        Got got = new Got();
        action.accept(got);
        waitFor(() -> got.done);
        return got;
    }

    /** The call's success value; fails the test on an error. */
    private Object ok(Consumer<Got> action) throws Exception {
        Got got = call(action);
        assertNull(got.error, got.error);
        return got.value;
    }

    private long topic(String title, String text, ArrayList pictures) throws Exception {
        return Long.parseLong((String) ok(g -> IMCommunity.createTopic(title, text, pictures, g)));
    }

    private List<CMTopicInfo> allTopics() throws Exception {
        List<CMTopicInfo> topics = (List<CMTopicInfo>) ok(g -> IMCommunity.getNewAllTopicList(20, g));
        return topics == null ? new ArrayList<>() : topics;
    }

    @Test
    public void topicWithAnImageReadBackInTheListAndById() throws Exception {
        registerAndLogin("writer", "secret1");
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ArrayList pictures = new ArrayList();
        pictures.add(picture);
        long id = topic("First", "Hello community", pictures);

        CMTopicInfo listed = allTopics().get(0);
        assertEquals(id, listed.getTopicId());
        assertEquals("Hello community", listed.getTopicContent());
        assertEquals("writer", listed.getTopicCreator().getCustomUserID());
        assertEquals(1, listed.getTopicImages().length);

        CMTopicInfo byId = (CMTopicInfo) ok(g -> IMCommunity.getTopicInfo(id, g));
        assertEquals("First", byId.getTopicTitle());
        assertArrayEquals(listed.getTopicImages(), byId.getTopicImages());

        // a scaled copy is no whole picture, and the other way round
        String fid = listed.getTopicImages()[0];
        assertEquals(8, ((Bitmap) ok(g -> IMCommunity.downloadImage(fid, 8, 8, g))).getWidth());
        assertEquals(16, ((Bitmap) ok(g -> IMCommunity.downloadImage(fid, g))).getWidth());
        assertEquals(10, ((Bitmap) ok(g -> IMCommunity.downloadImage(fid, 10, 10, g))).getWidth());
    }

    @Test
    public void commentsPagedNewestFirst() throws Exception {
        registerAndLogin("talker", "secret1");
        long id = topic(null, "Discuss", null);
        List<Long> comments = new ArrayList<>();
        for (String text : new String[] {"one", "two", "three"}) {
            comments.add(Long.parseLong((String) ok(g -> IMCommunity.createComment(id, text, g))));
        }
        ok(g -> IMCommunity.modifyComment(id, comments.get(2), "three, edited", g));

        Got first = call(g -> IMCommunity.getNextCommentList(2, id, g));
        List<CMCommInfo> page = (List<CMCommInfo>) first.value;
        assertEquals(2, page.size());
        assertEquals("three, edited", page.get(0).getCommContent());
        assertEquals("talker", page.get(0).getCommCreator().getCustomUserID());
        assertFalse(first.over);

        Got second = call(g -> IMCommunity.getNextCommentList(2, id, g));
        page = (List<CMCommInfo>) second.value;
        assertEquals(1, page.size());
        assertEquals((long) comments.get(0), page.get(0).getCommId());
        assertTrue(second.over);
    }

    @Test
    public void likeSeenInWhoLikedAndCancelledThenDisliked() throws Exception {
        registerAndLogin("fan", "secret1");
        long id = topic(null, "Like me", null);
        ok(g -> IMCommunity.likeTopic(id, g));
        assertEquals("operate repeat", call(g -> IMCommunity.likeTopic(id, g)).error);

        List<CMUserInfo> likers = (List<CMUserInfo>) ok(g -> IMCommunity.getNextLikeUserList(10, id, g));
        assertEquals(1, likers.size());
        assertEquals("fan", likers.get(0).getCustomUserID());
        assertEquals(1, ((CMTopicInfo) ok(g -> IMCommunity.getTopicInfo(id, g))).getPraiseNums());

        ok(g -> IMCommunity.cancelLikeTopic(id, g));
        likers = (List<CMUserInfo>) ok(g -> IMCommunity.getNextLikeUserList(10, id, g));
        assertTrue(likers == null || likers.isEmpty());

        // a dislike goes to the other list
        ok(g -> IMCommunity.dislikeTopic(id, g));
        List<CMUserInfo> dislikers = (List<CMUserInfo>) ok(g -> IMCommunity.getNextDisLikeUserList(10, id, g));
        assertEquals("fan", dislikers.get(0).getCustomUserID());
    }

    @Test
    public void deletedTopicGoneFromTheList() throws Exception {
        registerAndLogin("cleaner", "secret1");
        long kept = topic(null, "Keep", null);
        long gone = topic(null, "Delete me", null);
        ok(g -> IMCommunity.deleteTopic(gone, g));

        List<CMTopicInfo> topics = allTopics();
        assertEquals(1, topics.size());
        assertEquals(kept, topics.get(0).getTopicId());
        assertNotNull(call(g -> IMCommunity.deleteTopic(gone, g)).error);
    }
}
