/*
 * Checks that actions turn into JSON and back into the same concrete subclass with equal fields.
 * The first test builds one action of every Action.Type with the typed fromJson factory, then
 * reparses its toJson text with the one-argument fromJson, which gets only that text and so must
 * find the subclass in it. The second test sets subclass fields by hand and checks that they and
 * the array helpers survive the same trip.
 */
package com.velnenor.mx.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionJsonTest {

    @Test
    public void everyTypeSurvivesAJsonRoundTrip() throws Exception {
        for (Action.Type type : Action.Type.values()) {
            Action action = Action.fromJson("dev", type, "op-" + type,
                    "{\"state\":\"NOTIFIED\",\"loginEmail\":\"a@b.c\"}");
            assertEquals(type, action.getType());
            Action back = Action.fromJson(action.toJson());
            assertEquals(action.getClass(), back.getClass());
            assertEquals("op-" + type, back.getOperationId());
            assertEquals("dev", back.getDeviceId());
            assertEquals(Action.State.NOTIFIED, back.getState());
            assertEquals("a@b.c", back.getLoginEmail());
            // Reparsing both outputs through JSONObject compares every serialized field, so a
            // field dropped or altered on the second trip fails the test even where no getter
            // above checks it.
            assertEquals(new JSONObject(action.toJson()).toString(),
                    new JSONObject(back.toJson()).toString());
        }
    }

    @Test
    public void subclassFieldsSurviveTheRoundTrip() {
        LockAction lock = new LockAction();
        lock.setPin("1234");
        lock.setMessage("bXNn");
        lock.setCallbackNumber("555");
        LockAction lockBack = (LockAction) Action.fromJson(lock.toJson());
        assertEquals("1234", lockBack.getPin());
        assertEquals("bXNn", lockBack.getMessage());
        assertEquals("555", lockBack.getCallbackNumber());

        FindAction find = new FindAction();
        find.setLatitude(55.5);
        find.setAccuracy(12);
        find.setLastKnown(true);
        FindAction findBack = (FindAction) Action.fromJson(find.toJson());
        assertEquals(55.5, findBack.getLatitude(), 0);
        assertEquals(12, findBack.getAccuracy(), 0);
        assertTrue(findBack.isLastKnown());

        UpdateAction update = new UpdateAction();
        update.setMinVersion(3);
        update.setCurrentUrl("https://x.example/a.apk");
        UpdateAction updateBack = (UpdateAction) Action.fromJson(update.toJson());
        assertEquals(3, updateBack.getMinVersion().intValue());
        assertEquals("https://x.example/a.apk", updateBack.getCurrentUrl());

        // A SimChangeAction with nothing set must still come back as its own class and type.
        Action simChange = Action.fromJson(new SimChangeAction().toJson());
        assertEquals(SimChangeAction.class, simChange.getClass());
        assertEquals(Action.Type.simchange, simChange.getType());

        // Two actions of different subclasses go through toJsonArray and fromJsonArray, and only
        // the count is checked.
        assertEquals(2, Action.fromJsonArray(Action.toJsonArray(
                java.util.Arrays.<Action>asList(lock, find))).size());
    }
}
