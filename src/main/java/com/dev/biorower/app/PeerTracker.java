/*
 * Keeps a list of peers heard over UDP: each group-activity message with cmd 1 adds its source
 * address or refreshes that peer's lastSeen time. Adding the first peer dispatches event 142 and
 * starts a Handler poll. The poll removes peers silent for more than PEER_EXPIRATION and
 * dispatches 142 again once the list is empty. The peers list is guarded by this object's monitor,
 * which the UDP callback and the Handler task share; start() and cancelPoll() turn the receiver
 * and polling on and off.
 */
package com.dev.biorower.app;

import android.os.Handler;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.comm.UdpReceiver;
import com.dev.biorower.protocol.message.Message;

import java.net.InetAddress;
import java.util.ArrayList;

public class PeerTracker implements UdpReceiver.PacketListener {
	UdpReceiver udpClient;
	BiorowerApp app;

	public ArrayList<PeerEntry> peers;

	Handler handler;
	Runnable pollTask;
	
	public PeerTracker (BiorowerApp app, int localPort) {
		this.app = app;
		udpClient = new UdpReceiver(this.app, localPort, this);

		this.peers = new ArrayList<PeerEntry> ();

		// A Handler built without a Looper argument posts to the Looper of the thread that
		// constructs the tracker, so the poll runs there.
		handler = new Handler ();
		pollTask = new Runnable () {
			@Override
			public void run () {
				if (prunePeers()) {//some peers remain: do it again
					handler.postDelayed(this, PEER_POLL_INTERVAL);
				} else {//all peers have expired: notify!
					PeerTracker.this.app.dispatchEvent(new int[]{142});
				}
			}
		};
	}

	public synchronized PeerEntry findPeer(InetAddress address) {
		PeerEntry found = null;

		for (PeerEntry p: peers) {
			if (p.address.equals(address)) {
				found = p;
				break;
			}
		}

		return found;
	}

	@Override
	public void onPacket(InetAddress source, byte[] payload, int offset, int length) {
		Message m = Message.parse(payload, offset, length);

		if (m != null) {
			if (m.isGroupActivity() && m.cmd == 1) {
				synchronized(this) {
					long time = System.currentTimeMillis();

					//search for peer in peer list
					PeerEntry existing = findPeer(source);

					if (existing != null) {//already know this one... update timestamp
						existing.lastSeen = time;						
					} else {
		                PeerEntry p = new PeerEntry();
		                p.address = source;
		                p.lastSeen = time;
		                
		                peers.add(p);
		                
		                // Only the change from empty to one peer starts polling; later peers are
		                // covered by the poll already scheduled.
		                if (peers.size() == 1) {
		                	//first peer detected! - notify and start managing list
		                	app.dispatchEvent(new int[]{142});

		                	schedulePoll();
		                }
					}
	            }
			}
		}
	}

	public synchronized boolean hasPeers() {
		return peers.size() > 0;
	}

	public synchronized boolean prunePeers() {
		long time = System.currentTimeMillis();

        // Walking backwards keeps remove(i) from shifting entries that have not been checked yet.
        for (int i = peers.size() - 1 ; i >= 0; i--) {
            PeerEntry current = peers.get(i);

            long diff = time - current.lastSeen;
            
            // For example, a peer last seen at 0 is kept by a poll at 4500 ms (not greater than
            // 4500) and dropped at 6000 ms if nothing refreshed it.
            if ( diff > PEER_EXPIRATION ) {
                peers.remove(i);
            }
        }

        return hasPeers();
	}

	public void start() {
		udpClient.start();

		synchronized(this) {
			if (hasPeers()) {
				//schedule poll
				schedulePoll();				
	        }
		}
	}

	public void schedulePoll() {
		// Removing first keeps a single pending poll; the first run comes after 4500 ms, and later
		// runs every 1500 ms while peers remain.
		handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, PEER_EXPIRATION);
	}

	public void cancelPoll() {
		udpClient.stop();

		handler.removeCallbacks(pollTask);
	}

	public static final int PEER_POLL_INTERVAL = 1500;//in ms
	public static final int PEER_EXPIRATION = PEER_POLL_INTERVAL * 3;//in ms

	public class PeerEntry {
        InetAddress address;
        long lastSeen;// ms
    }
}
