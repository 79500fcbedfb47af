/*
 * Builds a log line about an error event only when get() is called. Kind 0 gives a detailed form;
 * any other kind gives a short form using the error's own string.
 */
package io.bidmachine;

import io.bidmachine.utils.ErrorInfo;
import io.bidmachine.utils.lazy.LazyValue;

public final class ErrorLogMessage implements LazyValue {
    public final int kind;
     public final int code;
     public final ErrorInfo error;

     public ErrorLogMessage(int code, ErrorInfo errorInfo, int kind) {
         this.kind = kind;
         this.code = code;
         this.error = errorInfo;
     }

     @Override
     public final Object get() {
         switch (this.kind) {
             case 0:
                 ErrorInfo errorInfo = this.error;
                 int errorCode = errorInfo.errorCode;
                 String errorMessage = errorInfo.errorMessage;
                 // Example: code 3 with error code 102 and message "timeout" yields "Dispatching
                 // error event to server - (3-102) - timeout".
                 StringBuilder sb = new StringBuilder("Dispatching error event to server - (");
                 sb.append(this.code);
                 sb.append("-");
                 sb.append(errorCode);
                 sb.append(") - ");
                 sb.append(errorMessage);
                 return sb.toString();
             default:
                 return "Sending error event to server - " + this.code + ", error - " + this.error;
         }
     }
}
