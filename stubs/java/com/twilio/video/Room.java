// Stand-in for com.twilio.video.Room (Twilio Video SDK): a room that connects on the main looper; nobody else is in it until addRemoteParticipant.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Room {
    public enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocalParticipant localParticipant;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private State state = State.CONNECTING;

    Room(LocalParticipant localParticipant, Listener listener) {
        this.localParticipant = localParticipant;
        this.listener = listener;
    }

    /**
     * Always succeeds on a later main-looper turn; onConnectFailure, the reconnect callbacks and
     * the recording callbacks are never fired here, unlike the Twilio SDK.
     */
    void connect() {
        mainHandler.post(() -> {
            if (state != State.CONNECTING) return;
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    // What the media server reports when someone else joins the room.
    public void addRemoteParticipant(RemoteParticipant participant) {
        mainHandler.post(() -> {
            if (state != State.CONNECTED) return;
            remoteParticipants.add(participant);
            listener.onParticipantConnected(this, participant);
        });
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        remoteParticipants.clear();
        mainHandler.post(() -> listener.onDisconnected(this, null));
    }
}
