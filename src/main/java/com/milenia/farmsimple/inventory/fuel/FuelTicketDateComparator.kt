package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.inventory.FuelTicket

// Newest tickets first
internal val FuelTicketDateComparator = { ticket1: FuelTicket, ticket2: FuelTicket ->
    if (ticket1.date < ticket2.date) 1 else (if (ticket1.date > ticket2.date) -1 else 0)
}
