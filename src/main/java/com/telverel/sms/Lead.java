package com.telverel.sms;

/**
 * Plain data holder for an enquiry the website received. The date is kept as the server's text.
 */
class Lead {
    String name;
    String phone;
    String email;
    String message;
    String date;
}
