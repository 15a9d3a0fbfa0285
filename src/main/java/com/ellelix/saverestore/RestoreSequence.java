/*
 * Holds an attribute id together with a sequence number as two public fields.
 */
package com.ellelix.saverestore;

public class RestoreSequence {
    public Integer attributeId;
    public Integer sequence;

    public RestoreSequence(Integer _attributeId_, Integer _sequence_){
        attributeId = _attributeId_;
        sequence = _sequence_;
    }
};
