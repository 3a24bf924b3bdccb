// Stands in for the SDN controller's team (distributed coordination): members live in one JVM.
package com.hp.util.dcord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first member to join leads. A change of leader runs the old leader's demotion callbacks,
 * then the new leader's promotion callbacks; when the leader leaves, the next live member is
 * promoted. A posted message reaches every live member.
 */
public class Team {
    private static final Logger logger = LoggerFactory.getLogger(Team.class);

    public interface Receiver {
        void receive(Object msg, Node from);
    }

    private final List<Member> members = new ArrayList<Member>();
    private Member leader;

    public synchronized Member join() {
        Member member = new Member();
        members.add(member);
        if (leader == null)
            leader = member;
        return member;
    }

    /**
     * Hands the lead from the current leader to another live member.
     */
    public void handLead(Member from, Member to) {
        synchronized (this) {
            if (leader != from || !members.contains(to))
                throw new IllegalStateException("Lead can only pass from the leader to a live member");
            leader = to;
        }
        run(from.demotion);
        run(to.promotion);
    }

    private void leave(Member member) {
        Member promoted = null;
        synchronized (this) {
            members.remove(member);
            if (leader == member) {
                leader = members.isEmpty() ? null : members.get(0);
                promoted = leader;
            }
        }
        if (promoted != null)
            run(promoted.promotion);
    }

    private static void run(List<Runnable> callbacks) {
        for (Runnable callback : callbacks)
            callback.run();
    }

    public final class Member {
        private final List<Runnable> promotion = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> demotion = new CopyOnWriteArrayList<Runnable>();
        private volatile Receiver receiver;

        private Member() {
        }

        public boolean isLeader() {
            synchronized (Team.this) {
                return leader == this;
            }
        }

        public void onPromotion(Runnable callback) {
            promotion.add(callback);
        }

        public void onDemotion(Runnable callback) {
            demotion.add(callback);
        }

        public void setReceiver(Receiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Delivers the message to every live member on the caller's thread; the Node it comes with
         * is local only on this member.
         */
        public void post(Object msg) {
            List<Member> live;
            synchronized (Team.this) {
                live = new ArrayList<Member>(members);
            }
            for (Member member : live) {
                final boolean local = member == this;
                Receiver r = member.receiver;
                if (r == null)
                    continue;
                try {
                    r.receive(msg, new Node() {
                        @Override
                        public boolean isLocal() {
                            return local;
                        }
                    });
                } catch (RuntimeException e) {
                    logger.warn("Message delivery failed", e);
                }
            }
        }

        public void leave() {
            Team.this.leave(this);
        }
    }
}
