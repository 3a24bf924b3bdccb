/*
 * Immutable model of one received entry: an IPv4 CIDR, an IPv6 CIDR or a domain name. Every kind
 * shares type, score, a nullable source and geo, and creation and update times in epoch
 * milliseconds. The create overloads convert the three XML entry classes into IPv4, IPv6 or FQDN.
 * Callers test the kind with the isX methods and narrow with the matching accessor, which returns
 * this on the right subclass and throws UnsupportedOperationException otherwise, so no instanceof
 * casts are needed. Two entries are equal only if their concrete classes match and every field at
 * every level is equal.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.tp.protocol.xmldto.FqdnEntry;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Ipv4Entry;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Ipv6Entry;

public abstract class TPEntry {
    public final int type;
    public final Integer source; // Nullable field
    public final Integer geo;    // Nullable field
    public final int score;
    public final long creationDate;
    public final long updateDate;

    /**
     * Both constructors are private, so only the nested classes can extend TPEntry, which keeps
     * the hierarchy to these kinds. This form supplies the zero and null defaults used by the
     * subclasses' no-argument constructors.
     */
    private TPEntry() {
        this(0, null, null, 0, 0L, 0L);
    }

    private TPEntry(int type, Integer source, Integer geo, int score, long creationDate, long updateDate) {
        this.type = type;
        this.source = source;
        this.geo = geo;
        this.score = score;
        this.creationDate = creationDate;
        this.updateDate = updateDate;
    }

    /**
     * Dates go through toGregorianCalendar().getTimeInMillis(), which honours the time zone in the
     * XML value. isHost is true for any non-zero flag: 2 gives true and 0 gives false.
     */
    public static FQDN create(FqdnEntry fqdnEntry) {
        return new FQDN(fqdnEntry.getType(),
                fqdnEntry.getSource(),
                fqdnEntry.getGeo(),
                fqdnEntry.getScore(),
                fqdnEntry.getCreationDate().toGregorianCalendar().getTimeInMillis(),
                fqdnEntry.getUpdateDate().toGregorianCalendar().getTimeInMillis(),
                fqdnEntry.getDName(),
                fqdnEntry.getIsHost() != 0);
    }

    /**
     * The CIDR string is copied as it comes, with no parsing or validation.
     */
    public static IPv4 create(Ipv4Entry ipv4Entry) {
        return new IPv4(ipv4Entry.getType(),
                    ipv4Entry.getSource(),
                    ipv4Entry.getGeo(),
                    ipv4Entry.getScore(),
                    ipv4Entry.getCreationDate().toGregorianCalendar().getTimeInMillis(),
                    ipv4Entry.getUpdateDate().toGregorianCalendar().getTimeInMillis(),
                    ipv4Entry.getCidr());
    }

    public static IPv6 create(Ipv6Entry ipv6Entry) {
        return new IPv6(ipv6Entry.getType(),
                ipv6Entry.getSource(),
                ipv6Entry.getGeo(),
                ipv6Entry.getScore(),
                ipv6Entry.getCreationDate().toGregorianCalendar().getTimeInMillis(),
                ipv6Entry.getUpdateDate().toGregorianCalendar().getTimeInMillis(),
                ipv6Entry.getCidr());
    }

    /**
     * Default false; each concrete subclass overrides only the test for its own kind.
     */
    public boolean isIPv4() {
        return false;
    }

    public boolean isIPv6() {
        return false;
    }

    public boolean isFQDN() {
        return false;
    }

    public IPv4 ipv4() {
        // The message names the real class, so calling ipv4() on a domain entry reports "ipv4() on
        // FQDN".
        throw new UnsupportedOperationException("ipv4() on " + getClass().getSimpleName());
    }

    public IPv6 ipv6() {
        throw new UnsupportedOperationException("ipv6() on " + getClass().getSimpleName());
    }

    public FQDN fqdn() {
        throw new UnsupportedOperationException("fqdn() on " + getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Long times are folded high half XOR low half, as Long.hashCode does, and a null source
        // or geo contributes 0.
        result = prime * result + (int) (creationDate ^ (creationDate >>> 32));
        result = prime * result + ((geo == null) ? 0 : geo.hashCode());
        result = prime * result + score;
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + type;
        result = prime * result + (int) (updateDate ^ (updateDate >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so an IPv4 and an IPv6 entry with identical fields are not equal.
        if (getClass() != obj.getClass())
            return false;
        TPEntry other = (TPEntry) obj;
        if (creationDate != other.creationDate)
            return false;
        if (geo == null) {
            if (other.geo != null)
                return false;
        } else if (!geo.equals(other.geo))
            return false;
        if (score != other.score)
            return false;
        if (source == null) {
            if (other.source != null)
                return false;
        } else if (!source.equals(other.source))
            return false;
        if (type != other.type)
            return false;
        if (updateDate != other.updateDate)
            return false;
        return true;
    }

    /**
     * Common base for the two address kinds; it adds the CIDR string, which takes part in equality
     * and hashing.
     */
    public static abstract class IP extends TPEntry {

        public final String cidr;

        protected IP() {
            super();
            this.cidr = null;
        }

        public IP(int type, Integer source, Integer geo, int score, long creationDate, long updateDate, String cidr) {
            super(type, source, geo, score, creationDate, updateDate);
            this.cidr = cidr;
        }

        @Override
        public String toString() {
            // getSimpleName lets one method print "IPv4 [...]" or "IPv6 [...]".
            return getClass().getSimpleName() + " [cidr=" + cidr + ", type=" + type + ", source=" + source + ", geo="
                    + geo + ", score=" + score + ", creationDate=" + creationDate + ", updateDate=" + updateDate + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((cidr == null) ? 0 : cidr.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // super.equals has already rejected null and objects of another class, so the cast
            // below cannot fail.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            IP other = (IP) obj;
            if (cidr == null) {
                if (other.cidr != null)
                    return false;
            } else if (!cidr.equals(other.cidr))
                return false;
            return true;
        }

    }

    public static final class IPv4 extends IP {

        /**
         * Goes through the IP default constructor, leaving cidr null and the base fields zero or
         * null.
         */
        protected IPv4() {
        }

        public IPv4(int type, Integer source, Integer geo, int score, long creationDate, long updateDate, String cidr) {
            super(type, source, geo, score, creationDate, updateDate, cidr);
        }

        @Override
        public boolean isIPv4() {
            return true;
        }

        @Override
        public IPv4 ipv4() {
            return this;
        }

    }

    public static final class IPv6 extends IP {

        protected IPv6() {
        }

        public IPv6(int type, Integer source, Integer geo, int score, long creationDate, long updateDate, String cidr) {
            super(type, source, geo, score, creationDate, updateDate, cidr);
        }

        @Override
        public boolean isIPv6() {
            return true;
        }

        @Override
        public IPv6 ipv6() {
            return this;
        }

    }

    /**
     * Domain-name entry with a flag telling a single host apart from a wider domain match.
     */
    public static final class FQDN extends TPEntry {

        public final String dName;
        public final boolean isHost;

        protected FQDN() {
            super();
            this.dName = null;
            this.isHost = false;
        }

        public FQDN(int type, Integer source, Integer geo, int score, long creationDate, long updateDate, String dName,
                boolean isHost) {
            super(type, source, geo, score, creationDate, updateDate);
            this.dName = dName;
            this.isHost = isHost;
        }

        @Override
        public boolean isFQDN() {
            return true;
        }

        @Override
        public FQDN fqdn() {
            return this;
        }

        @Override
        public String toString() {
            return "FQDN [dName=" + dName + ", isHost=" + isHost + ", type=" + type + ", source=" + source + ", geo="
                    + geo + ", score=" + score + ", creationDate=" + creationDate + ", updateDate=" + updateDate + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((dName == null) ? 0 : dName.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (isHost ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            FQDN other = (FQDN) obj;
            if (dName == null) {
                if (other.dName != null)
                    return false;
            } else if (!dName.equals(other.dName))
                return false;
            if (isHost != other.isHost)
                return false;
            return true;
        }

    }

}
