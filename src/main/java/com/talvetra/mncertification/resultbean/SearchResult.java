/*
 * Public-field holder for a search outcome: a list of matched persons, plus result and quality
 * codes.
 */
package com.talvetra.mncertification.resultbean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SearchResult {
    public List<Person> persons;
    public int resultCode;
    public int qualityCode;

    /**
     * Each entry pairs a person id with its match score.
     */
    public static class Person {
        public String personId;
        public double score;
    }
}
