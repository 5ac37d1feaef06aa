/*
 * A socket.io client that logs in with a user name and a CRC32-based hash of user and password,
 * then exposes rooms, tag lists and direct user messages as socket events named by hashes of their
 * labels. Listeners installed by roomMessage, tagList and userMessage decode each payload, pass it
 * to the caller's callback, and record state in joinHash, tagHash and msgHash. On every connect
 * after the first, the connect listener emits restore with that state so the server can resume
 * memberships. socketSetup must install the lifecycle listeners before connect() is called, and
 * reset removes every listener and installs them again.
 */
package com.lordalin.shot;

import com.lordalin.truco.utils.LogUtil;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Shot {

    public static enum Target { NULL,response,broadcast,global }
    /**
     * Each constant's name() is used directly as the socket event name that is emitted or listened
     * to.
     */
    protected static enum Event {exec,register,write,send,cast,debug,msg,list,restore,joins,leaves,reset,tags}

    /**
     * When true, uniqueListener throws instead of silently replacing a listener already registered
     * for the same event.
     */
    protected boolean strict = false;
    /**
     * Stays false until the first EVENT_CONNECT; from then on every connect counts as a
     * reconnection and triggers restore.
     */
    protected boolean reconnect = false;
    /**
     * Maps an event hash to JSON array text: ["R"] or ["R", lastMessageHash] for a room, ["T"] for
     * a tag list. It is sent whole with restore.
     */
    protected HashMap<String, String> joinHash = new HashMap<String, String>();
    /**
     * Hashes of the tags last emitted by tagSet, compared so an identical tag set is not emitted
     * again.
     */
    protected ArrayList<String> tagHash = new ArrayList<String>();
    /**
     * Holds the hashes of at most the last two direct user messages; sent with restore and then
     * cleared.
     */
    protected ArrayList<String> msgHash = new ArrayList<String>();
    protected int msgHashSlots = 2;

    protected String user;
    protected String auth;

    public interface Callback {
        public void call(JsonValue result);
    }

    public interface Message {
        public void call(String result,JsonValue result2);
    }

    protected Callback cbkConnect = null;
    protected Callback cbkConnectError = null;
    protected Callback cbkDisconnect = null;
    protected Callback cbkReconnect = null;
    protected Callback cbkReconnectError = null;
    protected Callback cbkError = null;
    protected Callback cbkDebug = null;

    protected Socket socket;

    public Shot(String host, String user, String pass) throws URISyntaxException {
        this.user = user;
        // The auth value is hashCode(user, pass), a base-35 CRC32 string, so the password itself
        // never goes into the query.
        auth = hashCode(user,pass );

        IO.Options opts = new IO.Options();
        try {
            // User names are URL-encoded so characters such as & or = cannot break the query
            // string.
            opts.query = "user="+ URLEncoder.encode(this.user, "UTF-8")+"&auth="+ URLEncoder.encode(auth, "UTF-8");
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            }
            };

            // forceNew gives this instance its own manager; with only the websocket transport and
            // upgrade off, there is no polling fallback.
            opts.forceNew = true;
            opts.secure = false;
            opts.multiplex = true;
            opts.upgrade = false;
            opts.reconnection = true;
            opts.rememberUpgrade = true;
            opts.transports = new String[]{"websocket"};

            // IO.socket only builds the socket; nothing connects until connect() is called, so
            // callbacks can be set first.
            socket = IO.socket(host,opts);

            Logger.getLogger(IO.class.getName()).setLevel(Level.FINE);
            Logger.getLogger(Socket.class.getName()).setLevel(Level.FINE);

            // Lifecycle listeners are installed before any connect so the first EVENT_CONNECT is
            // never missed.
            socketSetup();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each on* setter keeps a single callback, so a later call replaces the earlier one. Callbacks
     * are read when the event fires, so they can be set before or after connect.
     */
    public void onConnect(Callback cbk){
        cbkConnect = cbk;
    }

    public void onReconnect(Callback cbk){
        cbkReconnect = cbk;
    }

    public void onDisconnect(Callback cbk){
        cbkDisconnect = cbk;
    }

    public void onError(Callback cbk){
        cbkError = cbk;
    }

    public void onDebug(Callback cbk){
        cbkDebug = cbk;
    }

    public void onConnectError(Callback cbk){
        cbkConnectError = cbk;
        LogUtil.i("onConnectError: ");
    }

    public void onReconnectError(Callback cbk){
        cbkReconnectError = cbk;
    }

    public void connect(){
        socket.connect();
    }

    public void disconnect(){
        socket.disconnect();
    }

    public boolean isConnected(){
        return socket.connected();
    }

    protected void socketSetup() {
        LogUtil.remark("socketSetup");
        socket.on(Socket.EVENT_CONNECT,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_CONNECT");

                        // Connect carries no payload, so the callback receives Json.NULL.
                        if( cbkConnect != null )
                            cbkConnect.call(Json.NULL);

                        // The flag is set only after this check, so the first connect skips
                        // restore and every later one performs it.
                        if( reconnect ){

                                // RESUME ROOMS AND SEND LOGS DATA
                                socket.emit(Event.restore.name(),joinHash,tagHash,msgHash);
                                // Clearing right after the emit keeps the same message hashes from
                                // being sent on the next reconnect.
                                msgHash.clear();

                                // drop the stored last message hash of every joined room
                                for (String key : joinHash.keySet()) {
                                    // Only room entries, marked "R", are reset; tag-list entries
                                    // ("T") are kept. For example ["R","k3x"] becomes ["R"].
                                    if( "R".equals(Json.parse(joinHash.get(key)).asArray().get(0).asString()) )
                                        joinHash.put(key, Json.array("R").toString());
                                }

                            if( cbkReconnect != null )
                                cbkReconnect.call(Json.NULL);

                        }
                        reconnect = true;
                    }
                }).on(Socket.EVENT_RECONNECT,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_RECONNECT");
                    }
                }).on(Socket.EVENT_CONNECT_ERROR,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_CONNECT_ERROR");
                        // The first event argument is passed as a string, or an empty string when
                        // the event has no arguments.
                        if( cbkConnectError != null )
                            cbkConnectError.call( Json.value(args.length > 0 ? String.valueOf(args[0]) : ""));
                    }
                }).on(Socket.EVENT_RECONNECT_ERROR,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_RECONNECT_ERROR");
                        if( cbkReconnectError != null )
                            cbkReconnectError.call( Json.value(args.length > 0 ? String.valueOf(args[0]) : ""));
                    }
                }).on(Socket.EVENT_DISCONNECT,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_DISCONNECT");
                        if( cbkDisconnect == null ) return;
                        Callback cbk = cbkDisconnect;
                        // The disconnect reason in the first argument is passed as a JSON string.
                        cbk.call( Json.value(args[0].toString()));
                    }
                }).on(Socket.EVENT_ERROR,
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("EVENT_ERROR");
                        if( cbkError == null ) return;
                        // The first argument is cast to Exception, and only its toString text
                        // reaches the callback.
                        Exception err = (Exception) args[0];

                        Callback cbk = cbkError;
                        cbk.call( Json.value(err.toString()));
                    }
                }).on(Event.debug.name(),
                new Emitter.Listener() {
                    @Override public void call(Object... args) {
                        LogUtil.i("debug");
                        if( cbkDebug == null ) return;
                        // The debug event carries three strings; context must be JSON object text,
                        // otherwise parse or asObject throws.
                        String type = (String)args[0],
                               text = (String)args[1],
                               context = (String)args[2];
                        JsonObject json = Json.object()
                                .set("type",type)
                                .set("message",text)
                                .set("context",Json.parse(context).asObject());

                        Callback cbk = cbkDebug;
                        cbk.call(json);
                    }
                });
    }

    /**
     * Wraps a Callback so the first event argument, expected to be JSON text, is parsed before
     * delivery.
     */
    protected Emitter.Listener parseCall(final Callback callback){
        return new Emitter.Listener() {
            public void call(Object... args){
                String data = (String)args[0];
                callback.call( Json.parse(data) );
            }
        };
    }

    // to capture msg hash
    protected Emitter.Listener parseMsg(final String hash, final Message callback){
        // The user callback runs first; the message hash is recorded afterwards from the same type
        // and raw data strings.
        return new Emitter.Listener() {
            public void call(Object... args) {
                String  type = (String)args[0],
                        data = (String)args[1];

                callback.call(type, Json.parse(data));

                if( hash.equals(Event.msg.name()) ) {// keep the hashes of the last two user messages
                    // Acts as a two-slot window: with stored [a,b], a new message c gives [b,c];
                    // with fewer than two entries the hash is appended.
                    if( msgHash.size() > 1)  {
                        msgHash.set(0, msgHash.get(1));
                        msgHash.set(1, hashMsg(type,data));
                    }else
                        msgHash.add(hashMsg(type,data));

                }else // keep the last msg hash for each room
                    joinHash.put(hash, Json.array("R", hashMsg(type,data)).toString());
            }
        };
    }

    /**
     * Both maps are keyed by tag hash; updateValue holds the current list as a JSON object whose
     * keys are the members and whose values are 1.
     */
    HashMap<String,Callback> updateCallback = new  HashMap<String,Callback>();
    HashMap<String,JsonObject> updateValue = new  HashMap<String,JsonObject>();

    protected Emitter.Listener parseUpdate(final String hash, Callback callback){

        updateCallback.put(hash,callback);
        // An existing value is kept, so calling tagList again for the same tag does not discard
        // the accumulated list.
        if(updateValue.containsKey(hash) == false)
            updateValue.put(hash,Json.object());

        return new Emitter.Listener() {
            public void call(Object... args) {
                String action = (String)args[0];

                // With "merge" the second argument is JSON object text; for other actions it is a
                // single member key.
                if( action.equals("merge") ) {
                    JsonObject inputObj = Json.parse((String)args[1]).asObject();   // replace the whole value, later updates set/remove single keys
                    updateValue.put(hash, inputObj);
                }
                else {
                    String val = (String)args[1];
                    // Actions other than set and remove leave the value unchanged, but the
                    // callback below still fires.
                    if (action.equals("set"))
                        updateValue.get(hash).set(val, 1);
                    else if (action.equals("remove"))
                        updateValue.get(hash).remove(val);
                }
                // The callback receives the same JsonObject instance held in updateValue, which
                // later updates go on to modify.
                updateCallback.get(hash).call(updateValue.get(hash));
            }
        };
    }

    /**
     * Converts each enum to its tag hash, keeping the argument order.
     */
    protected static ArrayList<String> toHashTagList(Enum<?>... tags){
        ArrayList tagList = new ArrayList<String>(tags.length);
        for(Enum tag: tags)
            tagList.add(hashTag(tag));
        return tagList;
    }

    public boolean tagSet(Enum<?>... tags){
        ArrayList<String> hashList = toHashTagList(tags);
        // ArrayList.equals depends on order, so the same tags given in a different order are
        // emitted again.
        if( hashList.equals(tagHash) ) return false;

        socket.emit(Event.tags.name(),hashList);
        // tagHash is replaced only after the emit, so it reflects what was last sent.
        tagHash = hashList;
        return true;
    }

    /**
     * uniqueListener returns false when no listener existed, so the ["T"] entry is added only on
     * first registration. This method always returns true.
     */
    public boolean tagList(Enum<?> tag, Callback callback){
        String hash = hashTag(tag);

        if( uniqueListener(hash) == false )
            joinHash.put(hash,Json.array("T").toString());

        // The listener is registered before list is emitted so the server's reply cannot arrive
        // unheard.
        socket.on(hash,parseUpdate(hash,callback));

        socket.emit(Event.list.name(),hash,tag);

        return true;
    }

    /**
     * Local listener and state are dropped for each tag, then one leaves event lists all the
     * hashes; this method always returns true.
     */
    public boolean tagListLeave(Enum<?>... tags){
        ArrayList<String> hashList = toHashTagList(tags);
        for(String hash: hashList) {
            socket.off(hash);
            updateValue.remove(hash);
            updateCallback.remove(hash);
            joinHash.remove(hash);
        }

        socket.emit(Event.leaves.name(),hashList);
        return true;
    }

    /**
     * Emits a send event carrying the target user and the data.
     */
    public void userSend(String user, JsonValue data){
        socket.emit(Event.send.name(), user, data);
    }

    /**
     * Replaces any existing msg listener (or throws in strict mode); nothing is emitted to the
     * server.
     */
    public void userMessage(Message callback){
        uniqueListener(Event.msg.name());
        socket.on(Event.msg.name(),parseMsg(Event.msg.name(),callback));
    }

    public void roomSend(Enum<?> room,JsonValue data){
        roomSend(room.name(),data);
    }

    public void roomSend(String roomLabel,JsonValue data){
        String hash = hashRoom(roomLabel);
        socket.emit(Event.cast.name(),hash,data);
    }

    public void roomMessage(Enum<?> room, Message callback){
        roomMessage(room.name(),callback);
    }

    /**
     * Only a first registration records ["R"] and emits joins with a one-element list; replacing
     * an existing listener skips the join.
     */
    public void roomMessage(String room, Message callback){

        String hash = hashRoom(room);

        if( uniqueListener(hash) == false ) {
            joinHash.put(hash, Json.array("R").toString());
            List<String> list = Arrays.asList(hash);
            socket.emit(Event.joins.name(), list);
        }

        socket.on(hash,parseMsg(hash,callback));

    }

    public boolean roomLeave(Enum<?> room){
        return roomLeave(room.name());
    }

    public boolean roomLeave(String room){
        String hash = hashRoom(room);
        return leave(hash);
    }

    /**
     * Having a listener for the hash serves as the membership test; with none, this method returns
     * false and emits nothing.
     */
    protected boolean leave(String hash){
        if( socket.hasListeners(hash) ){

            socket.off(hash);

            List<String> list = Arrays.asList(hash);
            socket.emit(Event.leaves.name(),list);

            joinHash.remove(hash);

            return true;
        }
        return false;
    }

    /**
     * tagSet() with no tags emits an empty tag list unless none is set. off() then removes every
     * listener, including rooms and tag lists, before socketSetup restores the lifecycle ones.
     */
    public void reset(){
        tagSet();
        socket.emit(Event.reset.name());
        socket.off();
        socketSetup();
    }

    /**
     * The "msg", "room" and "tag" prefixes keep the namespaces apart, so a room and a tag with the
     * same name hash differently.
     */
    protected static String hashMsg(String type, String data){
        return hashCode("msg",type,data);
    }

    protected static String hashRoom(String room){
        return hashCode("room",room);
    }

    protected static String hashTag(Enum tag){
        return hashCode("tag",tag.name());
    }

    /**
     * Returns true if a listener existed and was removed, and false if there was none.
     */
    protected boolean uniqueListener(String hash){
        if( socket.hasListeners(hash) ){
            if( strict )
                throw new RuntimeException("Event already registered");
            socket.off(hash);
            return true;
        }
        return false;
    }

    /**
     * The arguments are serialized as a JSON array; for example ("room","lobby") hashes the text
     * ["room","lobby"]. The bytes use the platform default charset and are turned into a base-35
     * string of the CRC32 value.
     */
    public static String hashCode(Object... strs) {
        CRC32 c = new CRC32();
        c.update( jsonCast(Arrays.asList(strs)).toString().getBytes() );
        return Long.toString(c.getValue(), 35);
    }

    protected static JsonValue jsonCast(Object val){
        // Strings, enums and JsonValues all become JSON strings of their toString text, so a
        // JsonValue is embedded as text, not nested.
        if( val instanceof String || val instanceof Enum || val instanceof JsonValue)
            return Json.value(val.toString());
        if( val instanceof Integer)
            return Json.value((Integer)val);
        if( val instanceof Boolean)
            return Json.value((Boolean)val);
        if( val instanceof Float)
            return Json.value((Float)val);
        if( val instanceof Double)
            return Json.value((Double)val);
        if( val instanceof Long)
            return Json.value((Long)val);

        if( val == null )
            return Json.NULL;

        // Lists are converted element by element, recursively, keeping their order.
        if( val instanceof List ){
            JsonArray lst = Json.array();
            for( Object el: (List<Object>)val )
                lst.add( jsonCast(el) );
            return lst;
        }

        // Only HashSet is handled, so other Set types reach the final throw; element order follows
        // HashSet iteration.
        if( val instanceof HashSet ){
            JsonArray lst = Json.array();
            for( Object el: (HashSet<Object>)val )
                lst.add( jsonCast(el) );
            return lst;
        }

        // Map keys are cast to String, and only HashMap instances are accepted.
        if( val instanceof HashMap ){
            JsonObject obj = Json.object();
            for( Map.Entry<String,Object> el: ((HashMap<String,Object>)val).entrySet() )
                obj.set(el.getKey(), jsonCast(el.getValue()));
            return obj;
        }

        throw new RuntimeException("jsonCast: No casting destination found");
    }

    /**
     * JsonValue items are replaced by their JSON text; all other items are kept as they are.
     */
    protected static ArrayList<Object> toList(Object... items){
        ArrayList<Object> lst = new ArrayList<Object>(items.length);
        for(Object item: items) {
            if (item instanceof JsonValue)
                item = item.toString();
            lst.add(item);
        }
        return lst;
    }

}
