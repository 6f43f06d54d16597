package com.milenia.farmsimple.type

import com.apollographql.apollo3.api.Optional

/**
 * WeatherStation Input
 */
public data class WeatherStationWhereInput(
  public val locationId: Int,
  public val deviceId: Int,
  public val start_date: Optional<String?> = Optional.Absent,
  public val end_date: Optional<String?> = Optional.Absent,
  public val size: Optional<Int?> = Optional.Absent,
  public val start_position: Optional<Int?> = Optional.Absent,
  public val sort_by_range: Optional<String?> = Optional.Absent,
)
