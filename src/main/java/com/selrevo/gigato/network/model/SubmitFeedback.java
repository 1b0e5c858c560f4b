/*
 * Request holds a feedback message's ID, subject, body and attachment, each set once by the
 * constructor; Response has no fields, so a reply carries nothing read here.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.ID;

public class SubmitFeedback {

    public static class Request {

        public final ID identitas;
        public final String subject;
        public final String body;
        public final String attachment;

        public Request(ID identitas, String subject, String body, String attachment) {
            this.identitas = identitas;
            this.subject = subject;
            this.body = body;
            this.attachment = attachment;
        }
    }

    public static class Response {
    }
}
