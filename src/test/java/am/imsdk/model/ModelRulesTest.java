/*
 * Two tests against the model. The first feeds IMParamJudge legal and illegal inputs. The second
 * fills IMPrivateRecentContacts for one user, saves it and rebuilds the singleton with
 * newInstance. It then checks that order and unread counts come back, and that a different user
 * starts with an empty list.
 */
package am.imsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.model.im.IMPrivateRecentContacts;
import imsdk.data.IMMyself;
import imtest.StubTestCase;

import java.util.Arrays;

import org.junit.Test;

/** The model's rules: what the judges accept, what survives a restart, order and unread counts. */
public class ModelRulesTest extends StubTestCase {
    @Test
    public void judgesAcceptAndRefuse() {
        assertTrue(IMParamJudge.isCustomUserIDLegal("alice"));
        assertFalse(IMParamJudge.isCustomUserIDLegal(""));
        assertFalse(IMParamJudge.isCustomUserIDLegal("al ice"));
        // new char[65] is all '\0', so replace turns it into 65 letters 'a'; an ID of that length
        // is refused.
        assertFalse(IMParamJudge.isCustomUserIDLegal(new String(new char[65]).replace('\0', 'a')));
        assertFalse(IMParamJudge.isAppKeyLegal(null));
        assertTrue(IMParamJudge.isGroupIDLegal("1024"));
        // Only digits pass: "10x" is refused where "1024" is accepted.
        assertFalse(IMParamJudge.isGroupIDLegal("10x"));
        assertFalse(IMParamJudge.isPasswordLegal(""));
        assertFalse(IMParamJudge.isIMTextLegal(""));
    }

    @Test
    public void recentContactsKeepOrderAndUnreadCountsAcrossARestart() {
        assertTrue(IMMyself.init(app, APP_KEY, null));
        IMMyself.setCustomUserID("zed");
        IMPrivateRecentContacts contacts = IMPrivateRecentContacts.getInstance();
        contacts.insert("amy");
        contacts.insert("ben");
        // The expected list after reload holds "amy" once, so a repeated insert does not add a
        // second entry.
        contacts.insert("amy");
        contacts.addUnreadCount("ben");
        // Two increments give ben 2; amy has none, so the total checked below is also 2.
        contacts.addUnreadCount("ben");
        assertTrue(contacts.saveFile());

        // The asserts that follow pass only if the rebuilt instance loads what saveFile wrote.
        IMPrivateRecentContacts.newInstance();
        contacts = IMPrivateRecentContacts.getInstance();
        assertEquals(Arrays.asList("amy", "ben"), contacts.getIDsList());
        assertEquals(2, contacts.getUnreadCount("ben"));
        assertEquals(2, contacts.getTotalUnreadCount());
        contacts.clearUnreadCount("ben");
        // Clearing ben's count drops the total from 2 to 0.
        assertEquals(0, contacts.getTotalUnreadCount());

        // another user starts with an empty list
        IMMyself.setCustomUserID("yan");
        // Rebuilt after switching to "yan"; the empty list shows that contacts are kept per user.
        IMPrivateRecentContacts.newInstance();
        assertEquals(0, IMPrivateRecentContacts.getInstance().getIDsList().size());
    }
}
