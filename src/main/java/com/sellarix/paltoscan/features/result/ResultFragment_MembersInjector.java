/*
 * Sets the weatherRepository and locationHelper fields of a ResultFragment for Dagger member
 * injection. injectMembers resolves each provider once per call, the weather repository first and
 * then the location helper. It writes the values through the static inject methods, which can also
 * be called directly with values that are already built.
 */
package com.sellarix.paltoscan.features.result;

import com.sellarix.paltoscan.core.utils.LocationHelper;
import com.sellarix.paltoscan.data.repository.WeatherRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ResultFragment_MembersInjector implements MembersInjector<ResultFragment> {
  private final Provider<WeatherRepository> weatherRepositoryProvider;

  private final Provider<LocationHelper> locationHelperProvider;

  public ResultFragment_MembersInjector(Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider) {
    this.weatherRepositoryProvider = weatherRepositoryProvider;
    this.locationHelperProvider = locationHelperProvider;
  }

  public static MembersInjector<ResultFragment> create(
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider) {
    return new ResultFragment_MembersInjector(weatherRepositoryProvider, locationHelperProvider);
  }

  @Override
  public void injectMembers(ResultFragment instance) {
    // Fields are assigned directly, so they must be visible from this package, and injection must
    // run before the fragment reads them.
    injectWeatherRepository(instance, weatherRepositoryProvider.get());
    injectLocationHelper(instance, locationHelperProvider.get());
  }

  public static void injectWeatherRepository(ResultFragment instance,
      WeatherRepository weatherRepository) {
    instance.weatherRepository = weatherRepository;
  }

  public static void injectLocationHelper(ResultFragment instance, LocationHelper locationHelper) {
    instance.locationHelper = locationHelper;
  }
}
