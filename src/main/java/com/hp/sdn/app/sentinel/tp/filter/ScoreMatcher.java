/*
 * Tests whether an entry's score stands in a chosen relation to a fixed threshold. Each Relation
 * constant forwards to one of the five shared RelationFunc instances, and test passes the entry's
 * score as the left operand and the threshold as the right.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class ScoreMatcher extends TPMatcher {
    private static final RelationFunc EQ_FUNC = new RelationFunc() {
        @Override
        public boolean test(final int v1, final int v2) {
            return v1 == v2;
        }
    };

    private static final RelationFunc GT_FUNC = new RelationFunc() {
        @Override
        public boolean test(final int v1, final int v2) {
            return v1 > v2;
        }
    };

    private static final RelationFunc GTEQ_FUNC = new RelationFunc() {
        @Override
        public boolean test(final int v1, final int v2) {
            return v1 >= v2;
        }
    };

    private static final RelationFunc LT_FUNC = new RelationFunc() {
        @Override
        public boolean test(final int v1, final int v2) {
            return v1 < v2;
        }
    };

    private static final RelationFunc LTEQ_FUNC = new RelationFunc() {
        @Override
        public boolean test(final int v1, final int v2) {
            return v1 <= v2;
        }
    };

    private interface RelationFunc {
        boolean test(int v1, int v2);
    }
    
    /**
     * Callers and the JSON form choose an operator by constant name, and each constant simply
     * forwards to its shared function.
     */
    public enum Relation implements RelationFunc {
        EQ(EQ_FUNC),
        GT(GT_FUNC),
        GTEQ(GTEQ_FUNC),
        LT(LT_FUNC),
        LTEQ(LTEQ_FUNC);
        
        private final RelationFunc cond;
        
        private Relation(final RelationFunc cond) {
            this.cond = cond;
        }
        
        @Override
        public boolean test(final int v1, final int v2) {
            return cond.test(v1, v2);
        }
    };
    
    public final Relation cond;
    public final int value;
    
    public ScoreMatcher(final Relation relop, final int value) {
        this.cond = relop;
        this.value = value;
    }

    @Override
    public boolean test(final TPEntry entry) {
        // Operand order matters for the ordered relations: with GT and value 50, a score of 70
        // matches (70 > 50) while a score of 30 does not.
        return cond.test(entry.score, value);
    }
}
