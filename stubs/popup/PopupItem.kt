// Stand-in for the popup-menu library (not served by any registry here), written from the app's
// calls: one item of the menu.
package popup

class PopupItem(val id: Int, val title: String, val iconRes: Int)
