/*
 * Contract for whoever shows alerts with one, two or three buttons; the larger variants also pass
 * along a Report, and the three-button one also passes a Command.
 */
package com.talsadex.therapist.utility;

import com.talsadex.therapist.command.Command;
import com.talsadex.therapist.model.Report;

public interface AlertDelegate {
    void singleButtonAlert(String title, String message, String firstButtonText);

    void twoButtonAlert(String title, String message, String firstButtonText, String secondButtonText, Report report);

    void threeButtonAlert(String title, String message, String firstButtonText, String secondButtonText, Report report, String thirdButtonText, Command command);

}
