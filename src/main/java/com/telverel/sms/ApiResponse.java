package com.telverel.sms;

import java.util.List;

// ApiResponse Model
class ApiResponse<T> {
    /**
     * Envelope shared by every payload type: a status flag and message beside a list of T items.
     */
    boolean success;
    String message;
    List<T> data;
}
