/*
 * Has no fields or methods, so each instance holds no data.
 */
package com.talsadex.therapist.model;

public class PutAlertReceiptRequest {
}
