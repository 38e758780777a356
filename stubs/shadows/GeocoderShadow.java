// Stand-in for the platform's geocoding service: a Robolectric shadow of android.location.Geocoder.
// It knows the places that a run gives it with addPlace, and answers a name with those whose
// address line contains it, ignoring case, at most maxResults; none match, an empty list.
package shadows;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class GeocoderShadow {

    private static final List<Address> places = new ArrayList<>();

    public static void addPlace(String addressLine, double latitude, double longitude) {
        Address place = new Address(Locale.getDefault());
        place.setAddressLine(0, addressLine);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        places.add(place);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        String name = locationName.toLowerCase(Locale.ROOT);
        for (Address place : places) {
            if (found.size() < maxResults && place.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name))
                found.add(place);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
