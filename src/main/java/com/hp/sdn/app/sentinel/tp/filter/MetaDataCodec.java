/*
 * Exports the metadata's threat-type and country names as two JSON objects, {"threatTypes": [...]}
 * and {"countries": [...]}. Only each entry's value is written, so the ids are not included. Both
 * objects are built from the shared BaseCodec mapper and returned together in a pair.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.json.codec.BaseCodec;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;

import java.util.Iterator;

public class MetaDataCodec {
    
    MetaData metaData;
    private static final String COUNTRY_ROOTS = "countries";
    private static final String THREATTYPE_ROOTS = "threatTypes";
    
    public MetaDataCodec(MetaData meta) {
        metaData = meta;
    }
    
    /**
     * Each call reads the metadata's current entries and builds new nodes. Note that the pair's
     * constructor takes countries first, then threat types.
     */
    public ObjectNodePair encode() {
        ObjectMapper mapper = BaseCodec.mapper;
        MetaData.Entries threatType = metaData.getTypeEntries();
        MetaData.Entries countries = metaData.getGeoEntries();
        ObjectNode countryONode = mapper.createObjectNode();
        ObjectNode tTypeONode = mapper.createObjectNode();
        tTypeONode.put(THREATTYPE_ROOTS, getValues(threatType.iterator()));
        countryONode.put(COUNTRY_ROOTS, getValues(countries.iterator()));
        return new ObjectNodePair(countryONode, tTypeONode);
    }
    
   /**
    * Copies each entry's value into a new array node, in the order the iterator yields them.
    */
   private ArrayNode getValues(Iterator<MetaData.Entry> iter) {
       ObjectMapper mapper = BaseCodec.mapper;
       ArrayNode aNode = mapper.createArrayNode();
       while (iter.hasNext()) {
           aNode.add(iter.next().value);
       }
       return aNode;
   }
   
   
   /**
    * Holds the two encoded objects so that a single call can return both.
    */
   public static class ObjectNodePair {
       private final ObjectNode countries;
       private final ObjectNode threatTypes;
       
       public ObjectNodePair(ObjectNode countries, ObjectNode threatTypes) {
           this.countries = countries;
           this.threatTypes = threatTypes;
       }
       public ObjectNode getCountries() {
           return countries;
       }
       public ObjectNode getThreatTypes() {
           return threatTypes;
       }   
   }
}
