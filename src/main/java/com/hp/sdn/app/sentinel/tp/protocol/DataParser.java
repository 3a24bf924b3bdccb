/*
 * Streams reputation entries out of gzip-compressed XML block files, one event at a time, without
 * loading a whole file. Each file must have a reputationData root whose children are ipv4, ipv6 or
 * fqdn groups, and each group carries an action attribute of add, update or remove. Every child of
 * a group is unmarshalled with JAXB and paired with the group's action as a TPActionEntry.
 * DBEntryIterator walks one file and creates a group reader per group, and parse joins the
 * iterators of all files in data.dataBlockFiles through CompositeIterator. Structural problems are
 * reported as ParsingError.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.collections.CompositeIterator;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.FqdnEntry;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Ipv4Entry;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Ipv6Entry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class DataParser {

    private static final QName REP_DATA = new QName("reputationData");
    private static final QName IPV4 = new QName("ipv4");
    private static final QName IPV6 = new QName("ipv6");
    private static final QName FQDN = new QName("fqdn");
    private static final QName ACTION_ATTR = new QName("action");

    /**
     * Reads the entries of one group element. The constructor consumes the group's start tag, so
     * it must be created while the next event is that start tag. It remembers the tag name so that
     * next can recognise the matching end tag.
     */
    private static abstract class EntriesGroupReader<T extends TPEntry, U> {
        private final XMLEventReader reader;
        private final Class<U> xmlClass;
        private final QName groupName;
        protected final TPAction action;
        /**
         * Each group reader gets its own unmarshaller from TPXMLContext.
         */
        private final Unmarshaller unmarshaller = TPXMLContext.getUnmarshaller();

        EntriesGroupReader(Class<U> xmlClass, XMLEventReader reader) throws XMLStreamException {
            this.xmlClass = xmlClass;
            this.reader = reader;

            // nextEvent consumes the start tag here, so later peeks see the group's children or
            // its end tag.
            XMLEvent event = reader.nextEvent();
            if (event == null || !event.isStartElement())
                throw new ParsingError("XML stream is not at an element start");
            StartElement element = event.asStartElement();
            groupName = element.getName();

            // A group without an action is rejected as a whole; there is no default action.
            Attribute actionAttribute = element.getAttributeByName(ACTION_ATTR);
            if (actionAttribute == null) {
                throw new ParsingError("No 'action' attribute for " + element);
            }

            action = toAction(actionAttribute.getValue());
        }

        protected abstract TPActionEntry createEntry(U xmlEntry);

        /**
         * Skips events that are neither start nor end tags, such as whitespace text, by calling
         * reader.next at the bottom of the loop. A start tag is unmarshalled as one entry. The
         * group's own end tag is consumed and null is returned, which tells DBEntryIterator to
         * look for the next group. A null peek also returns null.
         */
        public TPActionEntry next() throws XMLStreamException, JAXBException {
            for (;;) {
                XMLEvent event = reader.peek();
                if (event == null) {
                    return null;
                } else if (event.isStartElement()) {
                    // Unmarshalling with a declared type reads the current element as xmlClass
                    // whatever its tag name, and consumes events up to that element's end tag.
                    U xmlEntry = unmarshaller.unmarshal(reader, xmlClass).getValue();
                    return createEntry(xmlEntry);
                } else if (event.isEndElement()) {
                    EndElement element = event.asEndElement();
                    // Any other end tag here means the children are not nested as expected.
                    if (element.getName().equals(this.groupName)) {
                        reader.next();
                        return null;
                    } else {
                        throw new ParsingError("Unexpected end element '" + element.getName() + '\'');
                    }
                }
                reader.next();
            }
        }

        /**
         * Matching is exact and case-sensitive, so for example "Add" fails with ParsingError.
         */
        private TPAction toAction(String action) {
            TPAction res;
            if ("add".equals(action)) {
                res = TPAction.ADD;
            } else if ("update".equals(action)) {
                res = TPAction.UPDATE;
            } else if ("remove".equals(action)) {
                res = TPAction.REMOVE;
            } else {
                throw new ParsingError("Unknown action " + action);
            }
            return res;
        }

    }

    /**
     * Each concrete reader only chooses the JAXB class to unmarshal and converts it through
     * TPEntry.create, attaching the action read from the group's start tag.
     */
    private static final class IPv4GroupReader extends EntriesGroupReader<TPEntry.IPv4, Ipv4Entry> {

        IPv4GroupReader(XMLEventReader reader) throws XMLStreamException {
            super(Ipv4Entry.class, reader);
        }

        @Override
        protected TPActionEntry createEntry(Ipv4Entry xmlEntry) {
            return new TPActionEntry(action, TPEntry.create(xmlEntry));
        }

    }

    private static final class IPv6GroupReader extends EntriesGroupReader<TPEntry.IPv6, Ipv6Entry> {

        IPv6GroupReader(XMLEventReader reader) throws XMLStreamException {
            super(Ipv6Entry.class, reader);
        }

        @Override
        protected TPActionEntry createEntry(Ipv6Entry xmlEntry) {
            return new TPActionEntry(action, TPEntry.create(xmlEntry));
        }

    }

    private static final class FQDNGroupReader extends EntriesGroupReader<TPEntry.FQDN, FqdnEntry> {

        FQDNGroupReader(XMLEventReader reader) throws XMLStreamException {
            super(FqdnEntry.class, reader);
        }

        @Override
        protected TPActionEntry createEntry(FqdnEntry xmlEntry) {
            return new TPActionEntry(action, TPEntry.create(xmlEntry));
        }

    }

    /**
     * Iterates the entries of one file with a one-entry lookahead held in nextEntry. Once done is
     * set, the streams have been closed and hasNext returns false.
     */
    private static class DBEntryIterator implements Iterator<TPActionEntry> {

        private final XMLEventReader reader;
        private final InputStream in;
        private EntriesGroupReader<?, ?> groupReader;
        private boolean done = false;
        private TPActionEntry nextEntry;

        /**
         * The success flag makes the finally block close whatever was opened if any later step
         * throws, for example when the input is not gzip data or the root element has another
         * name.
         */
        DBEntryIterator(File file) throws XMLStreamException, IOException {
            boolean success = false;
            try {
                in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
                XMLInputFactory factory = XMLInputFactory.newFactory();
                // downloaded data must not pull in external entities
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                reader = factory.createXMLEventReader(in);
                // Leaves the reader just after the root start tag, ready for getNextGroupReader.
                getDocumentRoot();
                success = true;
            } finally {
                if (!success)
                    finishIteration();
            }
        }

        // Find the document root element
        private void getDocumentRoot() throws XMLStreamException {
            // Skips prolog events such as the declaration and comments until the first start tag,
            // which must be reputationData.
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (event == null) {
                    finishIteration();
                    break;
                } else if (event.isStartElement()) {
                    StartElement root = event.asStartElement();
                    QName name = root.getName();
                    if (name.equals(REP_DATA)) {
                        break;
                    } else {
                        throw new ParsingError("Unexpected beginnig of document: " + name);
                    }
                }
            }
        }

        /**
         * Loops across groups until an entry is found. An empty group such as <ipv4 action="add"/>
         * makes next return null at once; groupReader is reset and the loop moves on to the
         * following group.
         */
        private TPActionEntry getNextEntry() throws XMLStreamException, JAXBException {
            while (!done) {
                if (groupReader == null) {
                    groupReader = getNextGroupReader();
                    if (groupReader == null)
                        return null;
                }
                TPActionEntry entry = groupReader.next();
                if (entry != null)
                    return entry;
                groupReader = null;
            }
            return null;
        }

        /**
         * Uses peek so that the chosen group reader's constructor can consume the start tag
         * itself. When the root's end tag arrives it is consumed, the streams are closed, and null
         * is returned to signal the end of the file.
         */
        private EntriesGroupReader<?, ?> getNextGroupReader() throws XMLStreamException {
            EntriesGroupReader<?, ?> groupReader = null;
            if (!done) {
                for (;;) {
                    XMLEvent event = reader.peek();
                    if (event.isStartElement()) {
                        StartElement element = event.asStartElement();
                        QName name = element.getName();
                        if (name.equals(IPV4)) {
                            groupReader = new IPv4GroupReader(reader);
                        } else if (name.equals(IPV6)) {
                            groupReader = new IPv6GroupReader(reader);
                        } else if (name.equals(FQDN)) {
                            groupReader = new FQDNGroupReader(reader);
                        } else {
                            throw new ParsingError("Unexpected start element: " + element);
                        }
                        return groupReader;
                    } else if (event.isEndElement()) {
                        EndElement element = event.asEndElement();
                        QName name = element.getName();
                        if (name.equals(REP_DATA)) {
                            reader.nextEvent();
                            finishIteration();
                            // groupReader is still null at this point, so callers receive null.
                            return groupReader;
                        } else {
                            throw new ParsingError("Unexpected end element: " + name);
                        }
                    } else {
                        reader.next();
                    }
                }
            }
            return null;
        }

        /**
         * Errors raised while closing are swallowed, so cleanup in a finally or catch block does
         * not replace the exception already in flight.
         */
        private void finishIteration() {
            done = true;
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }

        }

        @Override
        public boolean hasNext() {
            if (done)
                return false;
            // The cached entry keeps repeated hasNext calls from advancing the stream.
            if (nextEntry == null) {
                try {
                    nextEntry = getNextEntry();
                } catch (RuntimeException e) {
                    finishIteration();
                    throw e;
                } catch (XMLStreamException | JAXBException e) {
                    finishIteration();
                    throw new ParsingError(e);
                }
            }
            return nextEntry != null;
        }

        @Override
        public TPActionEntry next() {
            if (hasNext()) {
                TPActionEntry entry = this.nextEntry;
                // Clearing the cache makes the next hasNext read further into the file.
                this.nextEntry = null;
                return entry;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() is not supported");
        }

    }

    private DataParser() {
    }

    /**
     * Every file is opened and positioned at its root up front; if one fails, those already opened
     * are closed. Each iterator() call combines the same DBEntryIterator instances, so a second
     * pass only sees what the first left unread.
     */
    private static Iterable<TPActionEntry> getCompositIterable(TPData data) throws XMLStreamException, IOException {
        final List<Iterator<? extends TPActionEntry>> iterators = new ArrayList<>();
        boolean success = false;
        try {
            for (File file : data.dataBlockFiles) {
                iterators.add(new DBEntryIterator(file));
            }
            success = true;
        } finally {
            // The cast holds because this list only ever receives DBEntryIterator instances.
            if (!success)
                for (Iterator<? extends TPActionEntry> iterator : iterators)
                    ((DBEntryIterator) iterator).finishIteration();
        }
        return new Iterable<TPActionEntry>() {

            @Override
            public Iterator<TPActionEntry> iterator() {
                return CompositeIterator.create(iterators);
            }
        };
    }

    /**
     * Every file is opened here, so opening and root errors are thrown by parse itself, while
     * errors later in the data come from hasNext or next as ParsingError.
     */
    public static Iterable<TPActionEntry> parse(TPData data) throws XMLStreamException, IOException {
        return getCompositIterable(data);
    }

}
