// Stands in for the chat UI kit's SinglePartImageCellFactory, of which the app only names the
// class (its simple name tags Picasso requests).
package com.calroto.atlas.messagetypes.singlepartimage;

public class SinglePartImageCellFactory {
}
