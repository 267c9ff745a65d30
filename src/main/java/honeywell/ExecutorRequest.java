/*
 * Carries a named request with an optional map of extra values across an Android Parcel.
 * writeToParcel writes name and then extras with writeValue, and CREATOR reads them back in that
 * same order, so the two sides must change together.
 */
package honeywell;

import android.os.Parcel;

public class ExecutorRequest implements android.os.Parcelable {
    public ExecutorRequest(java.lang.String name) {
        this.name = name;
    }

    public ExecutorRequest() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(name);
        out.writeValue(extras);
    }

    public java.lang.String name = null;
    public java.util.Map<java.lang.String, java.lang.Object> extras = null;

    public static android.os.Parcelable.Creator<ExecutorRequest> CREATOR = new android.os.Parcelable.Creator<ExecutorRequest>() {
        public ExecutorRequest createFromParcel(android.os.Parcel in) {
            ExecutorRequest req = new ExecutorRequest();
            // Both fields are read with this class's loader, so values inside extras resolve
            // through it too.
            req.name = (java.lang.String) in.readValue(ExecutorRequest.class.getClassLoader());
            req.extras = (java.util.Map) in.readValue(ExecutorRequest.class.getClassLoader());
            return req;
        }

        public ExecutorRequest[] newArray(int size) {
            return new ExecutorRequest[size];
        }
    };
}
