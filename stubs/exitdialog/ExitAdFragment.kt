// Stand-in for the exit dialog of the app's ad layer (the tree lacks it). It asks whether to leave
// and finishes the activity on yes; with no ad server no ad is shown in it.
package exitdialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ExitAdFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage("Exit the app?")
            .setPositiveButton(android.R.string.ok) { _, _ -> requireActivity().finish() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
