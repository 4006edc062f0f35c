/*
 * Drives the im native module end to end. Each test starts MainActivity under Robolectric, takes
 * the ReactApplicationContext from the app's host, calls module methods by name with string
 * arguments and queues every roomMsgListener event. It needs an XMPP server with a conference
 * service on localhost:5222. A method's result is checked as the text of the map it returns, such
 * as {code=1}.
 */
package com.alterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.dordenix.imili.adapter.RoomAdapter;
import com.dordenix.imili.module.OpenfireModule;
import com.dordenix.imili.smack.manager.ConnectionManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The im module as the started app builds it, called as its JavaScript calls it, against the
 * prosody that stubs/prosody/server.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ImModuleTest {

    /**
     * Shared by all instances and seeded from the clock: 1234567890123 ms gives 67890123 * 10 =
     * 678901230, so a later run usually starts past the names an earlier one used.
     */
    private static long next = System.currentTimeMillis() % 100000000L * 10;

    /**
     * Events can arrive on a thread other than the test's, and the blocking queue lets nextEvent
     * wait for them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ReactApplicationContext js;
    /**
     * Users are plain numbers; createRoom answers a user such as "no user" with a bare {code=-1}.
     */
    private final String user = String.valueOf(next++);
    private final String room = "room" + next++;

    @Before
    public void startApp() {
        // connectStatus is static and outlives a test, so it is reset here, or a reconnect left
        // over from the previous test would carry into this one.
        RoomAdapter.connectStatus = 1; // as in a new process
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // OpenfireModule is built while the activity is set up, and getDeviceId later expects this
        // value, so the id has to be set first.
        shadowOf(telephony).setDeviceId("865291000000001");
        // setup() runs onCreate, which makes the host build its native modules once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
        // Events with any other name are dropped.
        js.setJsListener((name, data) -> {
            if (name.equals("roomMsgListener")) {
                events.add((String) data);
            }
        });
    }

    @After
    public void leave() throws Exception {
        // Runs even after a failing test and releases the shared connection, so the next test
        // starts without one.
        call("leaveRoom");
    }

    private String call(String method, String... args) throws Exception {
        // String.valueOf gives a map result as {key=value} text, a string result such as the
        // device id as itself, and a null result as "null".
        return String.valueOf(js.callMethod("im", method, Arrays.asList(args)));
    }

    private JSONObject nextEvent() throws InterruptedException {
        // Waits up to 10 s; on a timeout the assertion fails with a message rather than a null
        // reaching the parser.
        String data = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no roomMsgListener event", data);
        return JSONObject.parseObject(data);
    }

    @Test
    public void joinRoomThenSendRoomMsgReachesTheRoomAndComesBackAsOwn() throws Exception {
        // The room is not created first; joining it is enough for the message to come back.
        assertEquals("{code=1}", call("joinRoom", user, room));
        // Arguments are msgType, msgModle, content, fileName and duration, all as strings; the
        // event gives them back as numbers 2, 3 and 7.
        assertEquals("{code=1}", call("sendRoomMsg", "2", "3", "hello", "a.amr", "7"));
        JSONObject msg = nextEvent();
        assertEquals("hello", msg.getString("content"));
        assertEquals(2, (int) msg.getInteger("msgType"));
        assertEquals(3, (int) msg.getInteger("msgModle"));
        assertEquals("a.amr", msg.getString("fileName"));
        assertEquals(7, (int) msg.getInteger("duration"));
        // The room echoes the sender's own message, so the copy received has status 1 and isOwn 1.
        assertEquals(1, (int) msg.getInteger("status"));
        assertEquals(1, (int) msg.getInteger("isOwn"));
        assertEquals(room, msg.getString("room"));
    }

    @Test
    public void messagesOfAnotherUserArriveWithTheSenderAndTheDefaultsOfAPlainOrPartialBody() throws Exception {
        String other = String.valueOf(next++);
        // A second client with a new account acts as another user's phone in the same room.
        XMPPTCPConnection phone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setPort(5222).setServiceName("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        phone.connect();
        AccountManager accounts = AccountManager.getInstance(phone);
        // Smack refuses to create an account over an unencrypted connection unless this is
        // allowed.
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(other, "secret");
        phone.login(other, "secret");
        try {
            VCard vCard = new VCard();
            vCard.setNickName("Ann");
            // The module's vCard lookup returns this nickname as fromUser.nickname.
            VCardManager.getInstanceFor(phone).saveVCard(vCard);
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(phone).getMultiUserChat(room + "@conference.localhost");
            // The other user creates the room and submits an empty form, which keeps the defaults
            // and opens the room before the app joins.
            muc.create(other);
            muc.sendConfigurationForm(new Form(org.jivesoftware.smackx.xdata.packet.DataForm.Type.submit));
            assertEquals("{code=1}", call("joinRoom", user, room));

            // A body that is not JSON arrives as content, with msgType 1, msgModle 1 and an empty
            // fileName.
            muc.sendMessage("plain words");
            JSONObject msg = nextEvent();
            assertEquals("plain words", msg.getString("content"));
            assertEquals(1, (int) msg.getInteger("msgType"));
            assertEquals(1, (int) msg.getInteger("msgModle"));
            assertEquals("", msg.getString("fileName"));
            assertEquals(0, (int) msg.getInteger("isOwn"));
            assertEquals(other, msg.getJSONObject("fromUser").getString("uid"));
            assertEquals("Ann", msg.getJSONObject("fromUser").getString("nickname"));

            // A partial JSON body keeps the keys it gives and takes the defaults for the rest,
            // here msgModle 1.
            muc.sendMessage("{\"content\":\"hi\",\"msgType\":2}");
            msg = nextEvent();
            assertEquals("hi", msg.getString("content"));
            assertEquals(2, (int) msg.getInteger("msgType"));
            assertEquals(1, (int) msg.getInteger("msgModle"));

            Message written = muc.createMessage();
            written.setBody("written offline");
            // The event's date is the time in the delay information, 1000000000000 ms, not the
            // time of arrival.
            written.addExtension(new DelayInformation(new Date(1000000000000L)));
            muc.sendMessage(written);
            assertEquals(1000000000000L, nextEvent().getLongValue("date"));
        } finally {
            phone.disconnect();
        }
    }

    @Test
    public void createRoomCreatesOnceThenSaysItExists() throws Exception {
        // Returns 0 on creation and 1 with a message once the room exists; a room name with a
        // space gives -1 with a message, and an unknown user gives -1 alone.
        assertEquals("{code=0}", call("createRoom", user, room));
        assertEquals("{code=1, msg=已经存在}", call("createRoom", user, room));
        assertEquals("{code=-1, msg=出现异常,请稍后再试!}", call("createRoom", user, "no room"));
        assertEquals("{code=-1}", call("createRoom", "no user", "room" + next++));
        // The same user can then join the room it created.
        assertEquals("{code=1}", call("joinRoom", user, room));
    }

    @Test
    public void leaveRoomReleasesTheConnectionAndSendingReportsItClosed() throws Exception {
        assertEquals("{code=1}", call("joinRoom", user, room));
        // leaveRoom drops the connection, so a send answers {code=-5} until another joinRoom logs
        // in again.
        assertEquals("{code=1}", call("leaveRoom"));
        assertNull(ConnectionManager.getInstance().getConnection());
        assertEquals("{code=-5}", call("sendRoomMsg", "1", "1", "late", "", "0"));
        assertEquals("{code=1}", call("joinRoom", user, room));
        assertEquals("{code=1}", call("sendRoomMsg", "1", "1", "back", "", "0"));
    }

    @Test
    public void aSendThatTheRoomRefusesComesBackAsFailedAndTheRoomIsJoinedAgain() throws Exception {
        assertEquals("{code=1}", call("joinRoom", user, room));
        // Kept to check later that the module replaced this connection.
        XMPPTCPConnection refused = ConnectionManager.getInstance().getConnection();
        // Unavailable presence sent to the app's own occupant address takes it out of the room
        // without the module's knowledge, so the room rejects the next message.
        Presence gone = new Presence(Presence.Type.unavailable);
        gone.setTo(room + "@conference.localhost/" + user);
        ConnectionManager.getInstance().getConnection().sendStanza(gone);
        // The call still returns 1; the refusal arrives later as an event with status -1 whose
        // content is the JSON of the sent body.
        assertEquals("{code=1}", call("sendRoomMsg", "1", "1", "refused", "", "0"));
        JSONObject msg = nextEvent();
        assertEquals(-1, (int) msg.getInteger("status"));
        assertEquals("refused", JSONObject.parseObject(msg.getString("content")).getString("content"));
        // Polls at most 100 times, 100 ms apart (10 s), until the module holds a new connection
        // and connectStatus is 1 again.
        for (int i = 0; i < 100 && (ConnectionManager.getInstance().getConnection() == refused
                || RoomAdapter.connectStatus != 1); i++) {
            Thread.sleep(100);
        }
        assertNotSame(refused, ConnectionManager.getInstance().getConnection());
        // Once the room is joined again, sending works again.
        assertEquals("{code=1}", call("sendRoomMsg", "1", "1", "again", "", "0"));
    }

    @Test
    public void aFailedPingIsReportedBySendRoomMsg() throws Exception {
        assertEquals("{code=1}", call("joinRoom", user, room));
        // A zero timeout makes the ping fail, and true notifies the failure listeners, which is
        // how the module learns of it; the next send answers {code=-3}.
        PingManager.getInstanceFor(ConnectionManager.getInstance().getConnection()).pingMyServer(true, 0);
        assertEquals("{code=-3}", call("sendRoomMsg", "1", "1", "unheard", "", "0"));
    }

    @Test
    public void getDeviceIdGivesThePhonesIdAndTheModuleStartsWithoutThePermission() throws Exception {
        assertEquals("865291000000001", call("getDeviceId"));
        // Without the READ_PHONE_STATE permission, a module built afterwards still starts, with
        // DEVICE_ID null instead of throwing.
        shadowOf((TelephonyManager) js.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertNull(new OpenfireModule(js).DEVICE_ID);
    }
}
