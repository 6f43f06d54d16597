package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import java.text.NumberFormat

/**
 * Dialog screen for one outgoing grain ticket. It binds the ticket's fields to views and writes
 * each user edit back through ticket.update().
 */
class OutgoingGrainDetailFragment : BaseDialogFragment() {
    /**
     * When this is null, setupTicketDetails binds nothing. Every listener below dereferences it
     * with !!, so it must stay non-null while any of them can fire.
     */
    var ticket: Ticket? = null

    private var contracts = arrayListOf<Contract>()

    private var farms = arrayListOf<Farm>()

    private var traitsAdapter = EditTraitsRecyclerViewAdapter()

    /**
     * Compared by reference with the payment fields, so a rebind does not overwrite the field the
     * user is typing in.
     */
    private var focusedEditText: EditText? = null

    private var settlementEnabled = false
    private var weighbridgeEnabled = false

    /**
     * When true, every field is shown greyed and disabled, whatever the user's grain inventory
     * permission.
     */
    private var readOnly = false

    // Binds the ticket's details to the views of the screen: labels, colours,
    // enabled states, weighbridge, amounts, farms or silos, and payment settlement.
    private fun setupTicketDetails(view: View) {
        // Safe to call again: the weight listeners call it to refresh the whole screen after
        // recomputing the amount.
        ticket?.let { ticket ->

        val editable = GeneralHelper.user.grainInventoryEnabled() && !readOnly

        // Most fields below follow one rule. They are enabled only when editable and the payment
        // is not yet received. A few rows check only editable, and those are noted where they
        // occur.
        val growerNameTextView: TextView = view.findViewById(R.id.grower_registration_name_text_view)
        val growerNumberTextView: TextView = view.findViewById(R.id.grower_registration_number_text_view)
        if (ticket.growerRegoId.isNotEmpty()) {
            growerNameTextView.text = ticket.growerRegoName
            growerNumberTextView.text = ticket.growerRegoNumber

            growerNumberTextView.visibility = View.VISIBLE
        } else {
            // Once payment is received the grower can no longer be set, so "none" is shown instead
            // of "not set".
            if (editable) {
                if (ticket.paymentReceived) {
                    growerNameTextView.text = getString(R.string.none)
                } else {
                    growerNameTextView.text = getString(R.string.not_set)
                }
            } else {
                growerNameTextView.text = getString(R.string.none)
            }

            // With no grower registration there is no number to show, so only the name row carries
            // the placeholder.
            growerNumberTextView.visibility = View.GONE
        }
        if (editable && !ticket.paymentReceived) {
            growerNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            growerNameTextView.isEnabled = true

            growerNumberTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            growerNumberTextView.isEnabled = true
        } else {
            growerNameTextView.setTextColor(Color.DKGRAY)
            growerNameTextView.isEnabled = false

            growerNumberTextView.setTextColor(Color.DKGRAY)
            growerNumberTextView.isEnabled = false
        }

        var enabled: Boolean
        val siloTextView: TextView = view.findViewById(R.id.textViewSilo)
        when (ticket.subType) {
            TicketSubType.OutgoingFromPaddock -> {
                siloTextView.text = "Direct From Paddock"

                enabled = true
            }
            TicketSubType.MultipleSilos -> {
                siloTextView.text = "Multiple Silos"
                // A multi-silo ticket can only be edited here while none of its silos are
                // archived.
                enabled = ticket.archivedSilos.isEmpty()
            }
            else -> {
                if (ticket.siloId.isEmpty()) {
                    if (editable) {
                        if (ticket.paymentReceived) {
                            siloTextView.text = getString(R.string.none)
                        } else {
                            siloTextView.text = getString(R.string.select)
                        }
                    } else {
                        siloTextView.text = getString(R.string.none)
                    }
                } else {
                    val siloSilo: Silo? = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                    if (siloSilo != null) {
                        siloTextView.text = siloSilo.name
                    } else {
                        siloTextView.text = getString(R.string.unknown)
                    }
                }

                enabled = true
            }
        }
        // Both gates must pass: the user may edit, and the sub-type allows it. Payment received
        // then locks the row as well.
        if (editable && enabled) {
            if (ticket.paymentReceived) {
                siloTextView.setTextColor(Color.DKGRAY)
                siloTextView.isEnabled = false
            } else {
                siloTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                siloTextView.isEnabled = true
            }
        } else {
            siloTextView.setTextColor(Color.DKGRAY)
            siloTextView.isEnabled = false
        }

        val ticketIdLinearLayout: LinearLayout = view.findViewById(R.id.grain_outgoing_ticket_id_view)
        // Tickets with a number of zero or less have no identifier yet, so the whole row is
        // hidden.
        if (ticket.number > 0) {
            ticketIdLinearLayout.visibility = View.VISIBLE

            val ticketIdTextView: TextView = view.findViewById(R.id.textViewTicketId)
            ticketIdTextView.text = ticket.buildIdentifier()
            ticketIdTextView.setTextColor(Color.DKGRAY)
            ticketIdTextView.isEnabled = false
        } else {
            ticketIdLinearLayout.visibility = View.GONE
        }

        val dateTextView: TextView = view.findViewById(R.id.textViewDate)
        dateTextView.text = ticket.dateString()
        if (editable) {
            if (ticket.paymentReceived) {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            } else {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            }
        } else {
            dateTextView.setTextColor(Color.DKGRAY)
            dateTextView.isEnabled = false
        }

        // Operators stay editable after payment is received; only editable gates this row.
        val operatorsTextView: TextView = view.findViewById(R.id.textViewOperators)
        if (editable) {
            if (ticket.operators.size == 0) {
                operatorsTextView.text = getString(R.string.select)
            } else {
                operatorsTextView.text = ticket.getOperatorNames()
            }
            operatorsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            operatorsTextView.isEnabled = true
        } else {
            if (ticket.operators.size == 0) {
                operatorsTextView.text = getString(R.string.none)
            } else {
                operatorsTextView.text = ticket.getOperatorNames()
            }
            operatorsTextView.setTextColor(Color.DKGRAY)
            operatorsTextView.isEnabled = false
        }

        val contractTextView: TextView = view.findViewById(R.id.textViewContract)
        // An empty contract id shows a prompt or "none". An id that is not in contracts shows
        // "unknown". A found contract with neither number nor buyer shows "details not specified".
        if (ticket.contractId.isEmpty()) {
            if (editable) {
                contractTextView.text = getString(R.string.select)
            } else {
                contractTextView.text = getString(R.string.none)
            }
        } else {
            val ticketContract: Contract? = ticket.getContract(contracts)
            if (ticketContract != null) {
                val details: ArrayList<String> = arrayListOf()
                if (ticketContract.contractNo.isNotEmpty()) {
                    details.add(ticketContract.contractNo)
                }
                if (ticketContract.buyer.isNotEmpty()) {
                    details.add(ticketContract.buyer)
                }

                if (details.isNotEmpty()) {
                    // For example, contract number "12" and buyer "B" give "12: B".
                    contractTextView.text = details.joinToString(": ")
                } else {
                    contractTextView.text = getString(R.string.details_not_specified)
                }
            } else {
                contractTextView.text = getString(R.string.unknown)
            }
        }
        if (editable) {
            if (ticket.paymentReceived) {
                contractTextView.setTextColor(Color.DKGRAY)
                contractTextView.isEnabled = false
            } else {
                contractTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                contractTextView.isEnabled = true
            }
        } else {
            contractTextView.setTextColor(Color.DKGRAY)
            contractTextView.isEnabled = false
        }

        val cultivarTextView: TextView = view.findViewById(R.id.textViewCultivar)
        // The cultivar is fixed once it resolves or the ticket carries a product name. It is
        // selectable only when neither is true, and this does not depend on editable.
        val cultivar: Cultivar? = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)
        if (cultivar != null) {
            cultivarTextView.text = cultivar.name
            cultivarTextView.setTextColor(Color.DKGRAY)
            cultivarTextView.isEnabled = false
        } else {
            if (ticket.product.isNotEmpty()) {
                cultivarTextView.text = ticket.product
                cultivarTextView.setTextColor(Color.DKGRAY)
                cultivarTextView.isEnabled = false
            } else {
                cultivarTextView.text = getString(R.string.select)
                cultivarTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                cultivarTextView.isEnabled = true
            }
        }

        val varietiesTextView: TextView = view.findViewById(R.id.textViewCultivarVarieties)
        varietiesTextView.text = ticket.varietyNames()
        if (editable) {
            // Varieties can be picked when the cultivar offers some. If it offers none, the row
            // stays enabled only while the ticket still lists varieties.
            if (cultivar != null && cultivar.varieties.isNotEmpty()) {
                varietiesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                varietiesTextView.isEnabled = true
            } else {
                if (ticket.varieties.isEmpty()) {
                    varietiesTextView.setTextColor(Color.DKGRAY)
                    varietiesTextView.isEnabled = false
                } else {
                    varietiesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    varietiesTextView.isEnabled = true
                }
            }
        } else {
            varietiesTextView.setTextColor(Color.DKGRAY)
            varietiesTextView.isEnabled = false
        }

        // Crop year ignores paymentReceived and checks only editable.
        val cropYearTextView: TextView = view.findViewById(R.id.crop_year_display_text_view)
        if (ticket.cropYearDisplay.isNotEmpty()) {
            cropYearTextView.text = ticket.cropYearDisplay
        } else if (editable) {
            cropYearTextView.text = getString(R.string.not_set)
        } else {
            cropYearTextView.text = getString(R.string.none)
        }
        if (editable) {
            cropYearTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            cropYearTextView.isEnabled = true
        } else {
            cropYearTextView.setTextColor(Color.DKGRAY)
            cropYearTextView.isEnabled = false
        }

        // The silo amounts type only applies to multi-silo tickets, so its row is hidden for every
        // other sub-type.
        if (ticket.subType == TicketSubType.MultipleSilos) {
            val siloAmountsTypeLinearLayout: LinearLayout = view.findViewById(R.id.silo_amounts_type_view)
            siloAmountsTypeLinearLayout.visibility = View.VISIBLE

            val siloAmountsTypeTextView: TextView = view.findViewById(R.id.silo_amounts_type_text_view)
            siloAmountsTypeTextView.text = ticket.siloAmountsType.string()
            if (editable) {
                if (ticket.paymentReceived) {
                    siloAmountsTypeTextView.setTextColor(Color.DKGRAY)
                    siloAmountsTypeTextView.isEnabled = false
                } else {
                    siloAmountsTypeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    siloAmountsTypeTextView.isEnabled = true
                }
            } else {
                siloAmountsTypeTextView.setTextColor(Color.DKGRAY)
                siloAmountsTypeTextView.isEnabled = false
            }
        } else {
            val siloAmountsTypeLinearLayout: LinearLayout = view.findViewById(R.id.silo_amounts_type_view)
            siloAmountsTypeLinearLayout.visibility = View.GONE
        }

        // Company, driver and rego stay editable after payment is received; only editable gates
        // them.
        val companyEditText: EditText = view.findViewById(R.id.company_edit_text)
            companyEditText.setText(ticket.transportCo)
        if (editable) {
            companyEditText.setTextColor(Color.BLACK)
            companyEditText.isEnabled = true
        } else {
            companyEditText.setTextColor(Color.DKGRAY)
            companyEditText.isEnabled = false
        }

        val driverNameEditText: EditText = view.findViewById(R.id.truck_driver_edit_text)
            driverNameEditText.setText(ticket.driverName)
        if (editable) {
            driverNameEditText.setTextColor(Color.BLACK)
            driverNameEditText.isEnabled = true
        } else {
            driverNameEditText.setTextColor(Color.DKGRAY)
            driverNameEditText.isEnabled = false
        }

        val regoEditText: EditText = view.findViewById(R.id.truck_rego_edit_text)
            regoEditText.setText(ticket.rego)
        if (editable) {
            regoEditText.setTextColor(Color.BLACK)
            regoEditText.isEnabled = true
        } else {
            regoEditText.setTextColor(Color.DKGRAY)
            regoEditText.isEnabled = false
        }

        val externalDocketNumberEditText: EditText = view.findViewById(R.id.external_docket_no_edit_text)
        externalDocketNumberEditText.setText(ticket.externalDocketNo)
        if (editable) {
            if (ticket.paymentReceived) {
                externalDocketNumberEditText.setTextColor(Color.DKGRAY)
                externalDocketNumberEditText.isEnabled = false
            } else {
                externalDocketNumberEditText.setTextColor(Color.BLACK)
                externalDocketNumberEditText.isEnabled = true
            }
        } else {
            externalDocketNumberEditText.setTextColor(Color.DKGRAY)
            externalDocketNumberEditText.isEnabled = false
        }

        val weighbridgeInfoImageView: ImageView = view.findViewById(R.id.weighbridge_info_image)
        weighbridgeInfoImageView.setOnClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Allows entry of tare and gross weights to auto-fill amount. Amount can be over-written.")
                    .setCancelable(true)
                    .setNegativeButton("OK") { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.setTitle("Weighbridge")
            alert.show()
        }

        // The switch starts from weighbridgeEnabled. A rebind resets it to that flag.
        val weighbridgeSwitch: SwitchCompat = view.findViewById(R.id.weighbridge_switch)
        val weighbridgeLinearLayout: LinearLayout = view.findViewById(R.id.weighbridge_linear_layout)
        if (weighbridgeEnabled) {
            weighbridgeSwitch.isChecked = true

            weighbridgeLinearLayout.visibility = View.VISIBLE
        } else {
            weighbridgeSwitch.isChecked = false

            weighbridgeLinearLayout.visibility = View.GONE
        }
        if (editable) {
            if (ticket.paymentReceived) {
                weighbridgeSwitch.isEnabled = false
            } else {
                weighbridgeSwitch.isEnabled = true

                // Clicking the switch only shows or hides the weight rows. It writes neither
                // weighbridgeEnabled nor the ticket.
                weighbridgeSwitch.setOnClickListener {
                    if (weighbridgeSwitch.isChecked) {
                        weighbridgeLinearLayout.visibility = View.VISIBLE
                    } else {
                        weighbridgeLinearLayout.visibility = View.GONE
                    }
                }
            }
        } else {
            weighbridgeSwitch.isEnabled = false
        }

        val tareWeightEditText: EditText = view.findViewById(R.id.tare_weight_edit_text)
        tareWeightEditText.setText(GeneralHelper.doubleToString(ticket.tareWeight))
        if (editable) {
            if (ticket.paymentReceived) {
                tareWeightEditText.setTextColor(Color.DKGRAY)
                tareWeightEditText.isEnabled = false
            } else {
                tareWeightEditText.setTextColor(Color.BLACK)
                tareWeightEditText.isEnabled = true

                setupEditTextListeners(tareWeightEditText, ticket.tareWeight, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        // Auto-fill the amount from the weights when it comes out positive
                        var updateView = true
                        var ticketValues: HashMap<String, Any> = hashMapOf("tareWeight" to value)
                        if (this@OutgoingGrainDetailFragment.ticket!!.grossWeight > 0) {
                            val newAmount: Double = this@OutgoingGrainDetailFragment.ticket!!.grossWeight - value
                            if (newAmount > 0) {
                                this@OutgoingGrainDetailFragment.ticket!!.amount = newAmount
                                ticketValues = hashMapOf("tareWeight" to value, "amount" to newAmount)
                            } else {
                                updateView = false
                            }
                        } else {
                            updateView = false
                        }
                        // The new weight is written even when the amount is not recomputed.
                        this@OutgoingGrainDetailFragment.ticket!!.update(ticketValues)

                        if (updateView) {
                            // Rebinding refreshes the amount field and the totals in the farm/silo
                            // list.
                            setupTicketDetails(view)
                        }
                    }
                })
            }
        } else {
            tareWeightEditText.setTextColor(Color.DKGRAY)
            tareWeightEditText.isEnabled = false
        }

        val grossWeightEditText: EditText = view.findViewById(R.id.gross_weight_edit_text)
        grossWeightEditText.setText(GeneralHelper.doubleToString(ticket.grossWeight))
        if (editable) {
            if (ticket.paymentReceived) {
                grossWeightEditText.setTextColor(Color.DKGRAY)
                grossWeightEditText.isEnabled = false
            } else {
                grossWeightEditText.setTextColor(Color.BLACK)
                grossWeightEditText.isEnabled = true

                setupEditTextListeners(grossWeightEditText, ticket.grossWeight, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        // Auto-fill the amount from the weights when it comes out positive
                        var updateView = true
                        var ticketValues: HashMap<String, Any> = hashMapOf("grossWeight" to value)
                        if (this@OutgoingGrainDetailFragment.ticket!!.tareWeight > 0) {
                            val newAmount: Double = value - this@OutgoingGrainDetailFragment.ticket!!.tareWeight
                            if (newAmount > 0) {
                                this@OutgoingGrainDetailFragment.ticket!!.amount = newAmount
                                ticketValues = hashMapOf("grossWeight" to value, "amount" to newAmount)
                            } else {
                                updateView = false
                            }
                        } else {
                            updateView = false
                        }
                        this@OutgoingGrainDetailFragment.ticket!!.update(ticketValues)

                        if (updateView) {
                            setupTicketDetails(view)
                        }
                    }
                })
            }
        } else {
            grossWeightEditText.setTextColor(Color.DKGRAY)
            grossWeightEditText.isEnabled = false
        }

        val amountTitleTextView: TextView = view.findViewById(R.id.amount_title_text_view)
        val amountEditText: EditText = view.findViewById(R.id.amount_edit_text)
        val amountDetailsTextView: TextView = view.findViewById(R.id.textViewAmountDetails)
        // A positive end-point amount takes precedence over the entered amount. The field is
        // locked even when editable, and the farm/silo rows are scaled to it.
        if (ticket.endPointAmount > 0) {
            amountTitleTextView.text = getString(R.string.title_end_point_amount)

            amountEditText.setText(GeneralHelper.doubleToString(ticket.endPointAmount))
            amountEditText.setTextColor(Color.DKGRAY)
            amountEditText.isEnabled = false

            // Set before the farm/silo rows are filled below, so their shares use this total.
            farmsAdapter.setTicketAmount(ticket.endPointAmount)

            amountDetailsTextView.isEnabled = true
            amountDetailsTextView.text = getString(R.string.details)
        } else {
            amountTitleTextView.text = getString(R.string.title_amount)

            amountEditText.setText(GeneralHelper.doubleToString(ticket.amount))

            farmsAdapter.setTicketAmount(ticket.amount)

            if (editable) {
                if (ticket.paymentReceived) {
                    amountEditText.setTextColor(Color.DKGRAY)
                    amountEditText.isEnabled = false

                    amountDetailsTextView.isEnabled = false
                    amountDetailsTextView.setTextColor(Color.DKGRAY)
                    // Emptying the text hides the confirm action while payment is received.
                    amountDetailsTextView.text = ""
                } else {
                    amountEditText.setTextColor(Color.BLACK)
                    amountEditText.isEnabled = true

                    setupEditTextListeners(amountEditText, ticket.amount, object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            this@OutgoingGrainDetailFragment.ticket!!.update(hashMapOf("amount" to value))

                            // Re-read on each edit, so the farm/silo rows follow the typed amount
                            // only while no end-point amount is set.
                            if (this@OutgoingGrainDetailFragment.ticket!!.endPointAmount <= 0) {
                                farmsAdapter.setTicketAmount(value)
                                farmsAdapter.notifyDataSetChanged()
                            }
                        }
                    })

                    amountDetailsTextView.isEnabled = true
                    amountDetailsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.button_blue))
                    amountDetailsTextView.text = getString(R.string.confirm)
                }
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false

                amountDetailsTextView.isEnabled = false
                amountDetailsTextView.setTextColor(Color.DKGRAY)
                amountDetailsTextView.text = ""
            }
        }

        if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
            // The adapter is fed only when the ticket has farms, but it is always notified. The
            // amount set above therefore still reaches an empty list.
            if (ticket.ticketFarms.size > 0) {
                farmsAdapter.setTicketFarms(ticket.ticketFarms)
                farmsAdapter.setFarms(farms)
                // Farm rows lock once payment is received.
                farmsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly && !ticket.paymentReceived)
                farmsAdapter.sort()
            }
            farmsAdapter.notifyDataSetChanged()

            val addFarmTextView: TextView = view.findViewById(R.id.addFarm)
            if (GeneralHelper.user.grainInventoryEnabled() && !readOnly) {
                if (!ticket.paymentReceived) {
                    addFarmTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    addFarmTextView.isEnabled = true
                    addFarmTextView.text = getString(R.string.add)
                    addFarmTextView.setOnClickListener {
                        // Open the paddock selection for the first farm not yet on the ticket
                        run f@ {
                            // The loop only decides whether some farm is still missing from the
                            // ticket. The farm found is not passed on, and the paddock dialog
                            // receives the whole ticket.
                            farms.forEach { farm ->
                                var include = true

                                this@OutgoingGrainDetailFragment.ticket!!.ticketFarms.forEach { ticketFarm ->
                                    if (ticketFarm.id == farm.id) {
                                        include = false

                                        // This leaves only the current lambda call. The remaining
                                        // ticket farms are still scanned, and include stays false.
                                        return@forEach
                                    }
                                }

                                if (include) {
                                    SelectTicketPaddocksFragment.newInstance(getSelectPaddocksDialogDoneListener(), this@OutgoingGrainDetailFragment.ticket).show(requireActivity().supportFragmentManager, "dialog")

                                    // Leaves run, so the "all farms specified" alert below is
                                    // skipped.
                                    return@f
                                }
                            }

                            // Reached when every farm is already on the ticket, or when there are
                            // no farms at all.
                            GeneralHelper.displayAlert(context, "Add Farm / Paddocks", "All farms are currently specified")
                        }
                    }
                } else {
                    addFarmTextView.setTextColor(Color.DKGRAY)
                    addFarmTextView.text = ""
                    addFarmTextView.isEnabled = false
                }
            } else {
                addFarmTextView.setTextColor(Color.DKGRAY)
                addFarmTextView.text = ""
                addFarmTextView.isEnabled = false
            }

            // One section serves both farms and silos; only its title differs.
            binding.farmDetails.visibility = View.VISIBLE
            binding.farmDetailsTitle.text = getString(R.string.farms_paddocks)
        } else if (ticket.subType == TicketSubType.MultipleSilos) {
            if (ticket.ticketSilos.size > 0) {
                farmsAdapter.setSiloAmountsType(ticket.siloAmountsType)
                // Only the first value of the pair returned by getAmount() is passed to the silo
                // rows.
                farmsAdapter.setTicketSilos(ticket.ticketSilos, ticket.siloAmountsType, ticket.getAmount().first)
                farmsAdapter.setFarms(farms)
                // Unlike the farm rows, this edit flag does not include paymentReceived.
                farmsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly)
                farmsAdapter.sort()
            }
            farmsAdapter.notifyDataSetChanged()

            val addFarmTextView: TextView = view.findViewById(R.id.addFarm)
            if (GeneralHelper.user.grainInventoryEnabled() && !readOnly) {
                if (!ticket.paymentReceived) {
                    addFarmTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    addFarmTextView.isEnabled = true
                    addFarmTextView.text = getString(R.string.add)
                    addFarmTextView.setOnClickListener {
                        // Collects the ids of the silos already on the ticket and hands them to
                        // the silo dialog.
                        val siloIds: ArrayList<String> = arrayListOf()
                        this@OutgoingGrainDetailFragment.ticket!!.ticketSilos.forEach { ticketSilo ->
                            siloIds.add(ticketSilo.id)
                        }
                        EditTicketSiloDetailsFragment.newInstance(getEditTicketSiloDoneListener(), this@OutgoingGrainDetailFragment.ticket!!.cultivarId, "", 0.0, this@OutgoingGrainDetailFragment.ticket!!.siloAmountsType, TicketType.Transfer.ordinal, siloIds, farms).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addFarmTextView.setTextColor(Color.DKGRAY)
                    addFarmTextView.text = ""
                    addFarmTextView.isEnabled = false
                }
            } else {
                addFarmTextView.setTextColor(Color.DKGRAY)
                addFarmTextView.text = ""
                addFarmTextView.isEnabled = false
            }

            binding.farmDetails.visibility = View.VISIBLE
            binding.farmDetailsTitle.text = getString(R.string.title_silo)
        } else {
            binding.farmDetails.visibility = View.GONE
        }

        showCultivarTraits()

        // Settlement rows are bound only when settlement is enabled and the ticket has a contract.
        // Otherwise these views are left untouched.
        if (settlementEnabled) {
            if (ticket.contractId.isNotEmpty()) {
                // All amounts in this section are formatted in the currency of the ticket's
                // payment units locale.
                val currencyFormatter = NumberFormat.getCurrencyInstance(ticket.paymentUnits.locale())

                val settlementNoEditText: EditText = view.findViewById(R.id.settlement_no_edit_text)
                settlementNoEditText.setText(ticket.settlementNo)
                if (editable) {
                    if (ticket.paymentReceived) {
                        settlementNoEditText.setTextColor(Color.DKGRAY)
                        settlementNoEditText.isEnabled = false
                    } else {
                        settlementNoEditText.setTextColor(Color.BLACK)
                        settlementNoEditText.isEnabled = true
                    }
                } else {
                    settlementNoEditText.setTextColor(Color.DKGRAY)
                    settlementNoEditText.isEnabled = false
                }

                val paymentDateTextView: TextView = view.findViewById(R.id.textViewPaymentDate)
                paymentDateTextView.text = ticket.paymentDateString()
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentDateTextView.setTextColor(Color.DKGRAY)
                        paymentDateTextView.isEnabled = false
                    } else {
                        paymentDateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentDateTextView.isEnabled = true
                    }
                } else {
                    paymentDateTextView.setTextColor(Color.DKGRAY)
                    paymentDateTextView.isEnabled = false
                }

                val contractPriceTextView: TextView = view.findViewById(R.id.textViewBasePayment)
                val ticketContract: Contract? = ticket.getContract(contracts)
                // A positive price is only possible when the contract was found, so the !! below
                // cannot throw.
                val basePayment = ticketContract?.price ?: 0.0
                if (basePayment > 0) {
                    val basePaymentString = currencyFormatter.format(ticketContract!!.price)
                    contractPriceTextView.text = "$basePaymentString ${ticketContract.priceUnits.string()}"
                } else {
                    contractPriceTextView.text = getString(R.string.not_set)
                }
                contractPriceTextView.setTextColor(Color.DKGRAY)
                contractPriceTextView.isEnabled = false

                val paymentAdjEditText: EditText = view.findViewById(R.id.payment_adjustments_edit_text)
                // Skipped while this field has focus, so a rebind does not replace the user's
                // partial input with formatted currency.
                if (focusedEditText != paymentAdjEditText) {
                    paymentAdjEditText.setText(currencyFormatter.format(ticket.priceAdj))
                }
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentAdjEditText.setTextColor(Color.DKGRAY)
                        paymentAdjEditText.isEnabled = false
                    } else {
                        paymentAdjEditText.setTextColor(Color.BLACK)
                        paymentAdjEditText.isEnabled = true

                        setupEditCurrencyTextListeners(paymentAdjEditText, "priceAdj", object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                this@OutgoingGrainDetailFragment.ticket!!.update(hashMapOf("priceAdj" to value))
                            }
                        })
                    }
                } else {
                    paymentAdjEditText.setTextColor(Color.DKGRAY)
                    paymentAdjEditText.isEnabled = false
                }

                val paymentAdjUnitsTextView: TextView = view.findViewById(R.id.textViewPaymentAdjUnits)
                paymentAdjUnitsTextView.text = ticket.priceAdjUnits.string()
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentAdjUnitsTextView.setTextColor(Color.DKGRAY)
                        paymentAdjUnitsTextView.isEnabled = false
                    } else {
                        paymentAdjUnitsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentAdjUnitsTextView.isEnabled = true
                    }
                } else {
                    paymentAdjUnitsTextView.setTextColor(Color.DKGRAY)
                    paymentAdjUnitsTextView.isEnabled = false
                }

                val paymentTitleTextView: TextView = view.findViewById(R.id.payment_title_text_view)
                // The same total reads as expected until payment is marked received.
                if (ticket.paymentReceived) {
                    paymentTitleTextView.text = getString(R.string.title_total_payment)
                } else {
                    paymentTitleTextView.text = getString(R.string.title_expected_total)
                }
                // Same focus rule as the adjustments field above.
                val paymentTotalEditText: EditText = view.findViewById(R.id.payment_total_edit_text)
                if (focusedEditText != paymentTotalEditText) {
                    paymentTotalEditText.setText(currencyFormatter.format(ticket.payment))
                }
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentTotalEditText.setTextColor(Color.DKGRAY)
                        paymentTotalEditText.isEnabled = false
                    } else {
                        paymentTotalEditText.setTextColor(Color.BLACK)
                        paymentTotalEditText.isEnabled = true

                        setupEditCurrencyTextListeners(paymentTotalEditText, "payment", object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                this@OutgoingGrainDetailFragment.ticket!!.update(hashMapOf("payment" to value))
                            }
                        })
                    }
                } else {
                    paymentTotalEditText.setTextColor(Color.DKGRAY)
                    paymentTotalEditText.isEnabled = false
                }

                val paymentCalculateTextView: TextView = view.findViewById(R.id.textViewPaymentCalculate)
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentCalculateTextView.setTextColor(Color.DKGRAY)
                        paymentCalculateTextView.isEnabled = false
                    } else {
                        paymentCalculateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentCalculateTextView.isEnabled = true
                    }
                } else {
                    paymentCalculateTextView.setTextColor(Color.DKGRAY)
                    paymentCalculateTextView.isEnabled = false
                }

                val receivedSwitch: SwitchCompat = view.findViewById(R.id.payment_received_switch)
                receivedSwitch.isChecked = ticket.paymentReceived
                // The received switch ignores paymentReceived, so a received payment can still be
                // switched back.
                if (editable) {
                    receivedSwitch.isEnabled = true
                    // The click saves the flag and updates the traits' edit state only. Other rows
                    // keep their current enabled state until the next bind.
                    receivedSwitch.setOnClickListener {
                        this@OutgoingGrainDetailFragment.ticket!!.paymentReceived = receivedSwitch.isChecked
                        this@OutgoingGrainDetailFragment.ticket!!.update(hashMapOf("paymentReceived" to receivedSwitch.isChecked))

                        // Traits become read-only as soon as payment is marked received.
                        traitsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly && !receivedSwitch.isChecked)
                    }
                } else {
                    receivedSwitch.isEnabled = false
                }
            }
        }

        // Empty notes show a grey placeholder when editable, unless the field has focus, where
        // setting it would put the placeholder into the user's typing. When not editable they show
        // "none".
        val editTextNotes: EditText = view.findViewById(R.id.editTextNotes)
        if (ticket.notes.isEmpty()) {
            if (editable) {
                if (!editTextNotes.hasFocus()) {
                    editTextNotes.setText(getString(R.string.notes_empty_message))
                    // Mid grey, so the placeholder reads differently from real notes.
                    editTextNotes.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                editTextNotes.setText(getString(R.string.none))
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            }
        } else {
            editTextNotes.setText(ticket.notes)
            // Non-empty notes keep their current colour when editable.
            if (editable) {
                editTextNotes.isEnabled = true
            } else {
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            }
        }

        }
    }

    /**
     * Receives the parsed numeric value of an edited field.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    companion object {
        /**
         * The ticket travels as a Parcelable in the arguments under "item_id", with the read-only
         * flag under "read_only".
         */
        fun newInstance(ticket: Ticket, readOnly: Boolean): OutgoingGrainDetailFragment {
            val fragment = OutgoingGrainDetailFragment()
            val args = Bundle()
            args.putParcelable("item_id", ticket)
            args.putBoolean("read_only", readOnly)
            fragment.arguments = args
            return fragment
        }
    }

}
