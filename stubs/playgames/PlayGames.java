/*
 * Stand-in for the Play Games services that the game signs in to: the player's id (one per
 * install), the achievements and leaderboard scores reported, and real-time rooms whose
 * participants, in this process, get each other's messages. No sign-in service is reached.
 */
package playgames;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayGames {

    public interface MessageListener {
        void onRealTimeMessageReceived(RealTimeMessage message);
    }

    /** Rooms by name, each holding its participants' listeners by participant id. */
    static final Map<String, Map<String, MessageListener>> rooms = new ConcurrentHashMap<>();

    private final SharedPreferences store;

    public PlayGames(Context context) {
        store = context.getSharedPreferences("playgames", Context.MODE_PRIVATE);
    }

    /** The signed-in player's id, made once per install. */
    public String getPlayerId() {
        String id = store.getString("player_id", null);
        if (id == null) {
            id = "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            store.edit().putString("player_id", id).apply();
        }
        return id;
    }

    public void unlockAchievement(String achievement) {
        Set<String> unlocked = new TreeSet<>(getAchievements());
        unlocked.add(achievement);
        store.edit().putStringSet("achievements", unlocked).apply();
    }

    public Set<String> getAchievements() {
        return store.getStringSet("achievements", new TreeSet<String>());
    }

    public void submitScore(String leaderboard, long score) {
        store.edit().putLong("leaderboard_" + leaderboard, score).apply();
    }

    public long getScore(String leaderboard) {
        return store.getLong("leaderboard_" + leaderboard, 0);
    }

    /** The room that two named players share, whichever of them asks. */
    public static String roomOf(String player, String opponent) {
        return player.compareTo(opponent) < 0 ? player + ":" + opponent : opponent + ":" + player;
    }

    public static void join(String room, String participant, MessageListener listener) {
        rooms.computeIfAbsent(room, r -> new ConcurrentHashMap<>()).put(participant, listener);
    }

    public static void leave(String room, String participant) {
        Map<String, MessageListener> members = rooms.get(room);
        if (members != null) {
            members.remove(participant);
        }
    }

    /** Hands the message to every other participant of the room; false when none is there. */
    public static boolean sendToRoom(String room, String sender, String message) {
        Map<String, MessageListener> members = rooms.get(room);
        boolean sent = false;
        if (members != null) {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            for (Map.Entry<String, MessageListener> member : members.entrySet()) {
                if (!member.getKey().equals(sender)) {
                    member.getValue().onRealTimeMessageReceived(new RealTimeMessage(sender, data));
                    sent = true;
                }
            }
        }
        return sent;
    }
}
