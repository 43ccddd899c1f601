package com.fendatro;

/**
 * Sets the stop location's parking address from the street search, as LocationAddressActivity
 * sets its address.
 */
public class LocationParkingActivity extends LocationAddressActivity {

    public LocationParkingActivity() {
        // Only the stored key and the two titles differ from LocationAddressActivity.
        addressKey = "parking_address";
        editTitle = R.string.edit_parking;
        addTitle = R.string.add_parking;
    }
}
