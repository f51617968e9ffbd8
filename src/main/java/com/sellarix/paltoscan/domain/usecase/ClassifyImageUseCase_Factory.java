/*
 * Supplies ClassifyImageUseCase instances for Dagger. get pulls a repository from the stored
 * provider and passes it to newInstance, which calls the use case constructor. create and the
 * public constructor build the factory itself, and nothing is cached here, so each get builds a
 * new use case.
 */
package com.sellarix.paltoscan.domain.usecase;

import com.sellarix.paltoscan.domain.repository.ImageRecognitionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClassifyImageUseCase_Factory implements Factory<ClassifyImageUseCase> {
  private final Provider<ImageRecognitionRepository> imageRecognitionRepositoryProvider;

  public ClassifyImageUseCase_Factory(
      Provider<ImageRecognitionRepository> imageRecognitionRepositoryProvider) {
    this.imageRecognitionRepositoryProvider = imageRecognitionRepositoryProvider;
  }

  @Override
  public ClassifyImageUseCase get() {
    // The repository is resolved on every call, so whether it is shared depends on that provider.
    return newInstance(imageRecognitionRepositoryProvider.get());
  }

  public static ClassifyImageUseCase_Factory create(
      Provider<ImageRecognitionRepository> imageRecognitionRepositoryProvider) {
    return new ClassifyImageUseCase_Factory(imageRecognitionRepositoryProvider);
  }

  public static ClassifyImageUseCase newInstance(
      ImageRecognitionRepository imageRecognitionRepository) {
    return new ClassifyImageUseCase(imageRecognitionRepository);
  }
}
