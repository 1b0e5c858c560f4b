/*
 * Serializable holder for two string-to-integer maps and a map from integers to integer lists.
 * WelcomeActivity passes all three to SignUpActivity together as one intent extra.
 */
package com.selrevo.gigato.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OperatorsAndCircles implements Serializable {
    public Map<String,Integer> operators;
    public Map<String,Integer> circles;
    public Map<Integer,List<Integer>> operatorCircleMapping;

    public OperatorsAndCircles() {
    }

    public OperatorsAndCircles(Map<String, Integer> operators, Map<String, Integer> circles, Map<Integer, List<Integer>> operatorCircleMapping) {
        this.operators = operators;
        this.circles = circles;
        this.operatorCircleMapping = operatorCircleMapping;
    }
}
