/*
 * Keeps the current account's chat room in sync from Firebase and hands the messages to bound
 * clients. An enable command opens the room reference, reads the room once to learn its size, then
 * listens for its last 20 children. Each added message is parsed, stored in the messages list and
 * reported to every ChatListener together with a running dropped count. A disable command stops
 * the service, and onDestroy detaches the listener. Clients also send messages through it and swap
 * :shortcode: markers for emoji taken from a JSON resource.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Firebase.CompletionListener;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.msg.Msg;

import io.vec.util.LogUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.two33.android.R;

public class ChatService extends Service {
	/**
	 * Only additions are handled; change, move, remove and cancel events are ignored.
	 */
	ChildEventListener childListener = new ChildEventListener() {

		@Override
		public void onCancelled(FirebaseError firebaseError) {
		}

		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
			Msg msg = parseMessage(snapshot);
			// A message that fails to parse, or whose text is null or only whitespace, is skipped
			// without notifying anyone.
			if (msg == null || msg.text == null || TextUtils.isEmpty(msg.text.trim())) {
				return;
			}

			// messageCount is the room size capped at 20, so the first arrivals fill the list and
			// each later one counts as dropped. With 50 messages in the room, arrivals 1 to 20
			// leave droppedCount at 0, and the 21st makes it 1.
			if (messages.size() >= messageCount) {
				droppedCount++;
			}

			// Removes the first entry equal to msg under Msg's equals, then appends msg, so a
			// repeated arrival moves to the end.
			ChatService.this.removeMessage(msg);
			ChatService.this.addMessage(msg);

			for (ChatListener listener : listeners) {
				listener.onMessageAdded(msg, droppedCount);
			}
		}

		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
		}

		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
		}

		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
		}
	};

	private JSONObject emojiMap;

	Firebase firebase;

	/**
	 * Maps the snapshot onto Msg and takes the id from the snapshot key; a Firebase mapping error
	 * is logged and yields null.
	 */
	private Msg parseMessage(DataSnapshot snapshot) {
		Msg msg = null;
		try {
			msg = snapshot.getValue(Msg.class);
			if (msg != null) {
				msg.id = snapshot.getKey();
			}
		} catch (FirebaseException e) {
			LogUtils.error("Msg", e);
			msg = null;
		}

		return msg;
	}

	ArrayList<ChatListener> listeners;

	boolean loaded;

	/**
	 * Set in onDataChange and updated from childListener; resetDroppedCount lets a client restart
	 * the dropped count.
	 */
	int messageCount;
	int droppedCount;
	ArrayList<Msg> messages;
	/**
	 * Guards every add and remove on messages.
	 */
	private final Object lock = new Object();

	/**
	 * Joins the lines with no separator, which is enough for the JSON the emoji map loads. A read
	 * error is printed and the text read so far is returned, and both the reader and the stream
	 * are closed.
	 */
	private String readText(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		try {
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(is);
		}

		return sb.toString();
	}

	private final IBinder binder = new LocalBinder(this);

	public static void enableChat(final Context context) {
		final Intent intent = new Intent(context, ChatService.class);
		intent.setAction("com.zenmelix.shou.action.chat.enable");

		context.startService(intent);
	}

	/**
	 * Accepts null and only prints a failure to close.
	 */
	private final static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goes through startService, so if chat is not running it is created only to handle the
	 * disable and stop.
	 */
	public static void disableChat(final Context context) {
		final Intent intent = new Intent(context, ChatService.class);
		intent.setAction("com.zenmelix.shou.action.chat.disable");

		context.startService(intent);
	}

	private void connectRoom() {
		// Connects only once; later enable commands keep the existing reference and list.
		if (firebase == null) {
			messages = new ArrayList<Msg>();
			// The room path is the resource URL, then /rooms/, then the account id, with the msgs
			// child under it.
			firebase = new Firebase(getString(R.string.firebase_url) + "/rooms/"
					+ new UserAPI(this).getAccount().id).child("msgs");
			firebase.addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onCancelled(FirebaseError firebaseError) {
				}

				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Listeners are told the full room size before messageCount is capped at 20.
					messageCount = (int) dataSnapshot.getChildrenCount();
					droppedCount = 0;
					for (ChatListener listener : listeners) {
						listener.onCountChanged(messageCount);
					}

					if (messageCount > 20) {
						messageCount = 20;
					}

					loaded = true;
					// firebase is null if onDestroy ran before this one-off read returned, and in
					// that case no child listener is attached.
					if (firebase != null) {
						firebase.limitToLast(20).addChildEventListener(childListener);
					}
				}
			});
		}
	}

	/**
	 * The map is parsed on first use and kept; a key missing from it yields an empty string.
	 */
	public String lookupEmoji(String key) {
		if (emojiMap == null) {
			try {
				String text = readText(getResources().openRawResource(R.raw.emoji));
				emojiMap = new JSONObject(text);

			} catch (Exception e) {
			}
		}

		String emoji = "";
		try {
			emoji = emojiMap.getString(key);
		} catch (JSONException e) {
		}
		return emoji;
	}

	/**
	 * Returns the internal list itself, which is null until the first enable.
	 */
	public ArrayList<Msg> getMessages() {
		return messages;
	}

	protected void removeMessage(Msg msg) {
		synchronized (lock) {
			if (msg != null) {
				messages.remove(msg);
			}
		}
	}

	protected void addMessage(Msg msg) {
		synchronized (lock) {
			messages.add(msg);
		}
	}

	/**
	 * push adds msg under a newly generated child key; nothing is sent before the room is
	 * connected.
	 */
	public void sendMessage(Msg msg, CompletionListener listener) {
		if (firebase != null) {
			firebase.push().setValue(msg, listener);
		}
	}

	public void addChatListener(ChatListener listener) {
		listeners.add(listener);
	}

	public void removeChatListener(ChatListener listener) {
		listeners.remove(listener);
	}

	public String replaceEmoji(String text) {
		// A match is a colon, a run of lowercase letters, digits, underscores, hyphens or pluses,
		// then a colon. When a code is known, the text is rebuilt and a new matcher starts over on
		// it; unknown codes are left as they are and the search moves past them. For "hi :smile:!"
		// the code smile is looked up, and if found, ":smile:" is replaced by its character.
		Pattern p = Pattern.compile(":[a-z0-9_\\-\\+]+:");
		Matcher m = p.matcher(text);

		while (m.find()) {
			try {
				String shortcode = text.substring(m.start() + 1, m.end() - 1);
				String emoji = lookupEmoji(shortcode);

				if (!TextUtils.isEmpty(emoji)) {
					text = text.substring(0, m.start()) + emoji + text.substring(m.end());
					m = p.matcher(text);
				}
			} catch (Exception e) {

			}
		}

		return text;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The next message that arrives past messageCount counts from 1 again.
	 */
	public void resetDroppedCount() {
		droppedCount = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Listeners must exist before connectRoom's callback walks them.
		listeners = new ArrayList<ChatListener>(3);
	}

	@Override
	public void onDestroy() {
		// Detaches the child listener and clears the reference that the pending count callback
		// checks.
		if (firebase != null) {
			firebase.removeEventListener(childListener);
			firebase = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.zenmelix.shou.action.chat.enable".equals(action)) {
				connectRoom();

			} else if ("com.zenmelix.shou.action.chat.disable".equals(action)) {
				stopSelf();

			}
		}

		// The system does not recreate the service after killing it; chat returns only with a new
		// enable command.
		return START_NOT_STICKY;
	}

	/**
	 * Receives chat room updates
	 */
	public interface ChatListener {
		/**
		 * @param msg the message that was added
		 * @param droppedCount the number of messages added beyond the initial count
		 */
		public void onMessageAdded(Msg msg, int droppedCount);

		/**
		 * @param messageCount the number of messages in the room
		 */
		public void onCountChanged(int messageCount);
	}

	/**
	 * local binder class
	 */
	public static class LocalBinder extends Binder {
		/**
		 * the chat service
		 */
		final ChatService service;

		/**
		 * @param service the chat service
		 */
		public LocalBinder(ChatService service) {
			super();
			this.service = service;
		}

		/**
		 * @return the chat service
		 */
		public ChatService getService() {
			return service;
		}
	}
}
