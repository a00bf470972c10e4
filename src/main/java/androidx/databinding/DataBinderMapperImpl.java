package androidx.databinding;

/**
 * The app's root mapper, created by DataBindingUtil. The module mapper brings in its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * Package-private, so only code in androidx.databinding can create it.
   */
  DataBinderMapperImpl() {
    addMapper(new com.galritro.apac.massmanagement.DataBinderMapperImpl());
  }
}
