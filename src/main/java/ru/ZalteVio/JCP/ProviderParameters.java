package ru.ZalteVio.JCP;

/**
 * Данный интерфейс хранит строки-константы,
 * содержащие значения, используемые для получение информации о версиях продукта
 */
public interface ProviderParameters {

	//Строка содержащая версию продукта
	String PRODUCT_VER_ATTR = "Specification-Version";

	//Строка содержащая сборной версии продукта
	String PRODUCT_BUILD_ATTR = "Implementation-Version";

	//Строка содержащая версию выпуска продукта
	String PRODUCT_RELEASE_ATTR = "Release-Version";

	//Значение, используемое в case, если нет опорной версии продукта
	String DEFAULT_PRODUCT_VER = "0.0";

	//Значение, используемое в case, если нет версии выпуска продукта
	String DEFAULT_PRODUCT_RELEASE = "0.0.0";

	//Значение, используемое в case, если нет сборной версии продукта
	String DEFAULT_BUILD = "0.0.0";

}
