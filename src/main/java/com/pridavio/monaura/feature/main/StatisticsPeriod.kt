/*
 * Trend periods; only CUSTOM gets no start date from statisticsPeriodDate.
 */
package com.pridavio.monaura.feature.main

enum class StatisticsPeriod { WEEK, MONTH, YEAR, CUSTOM }
