/*
 * Stand-in for the host's capability registry: capabilities held in memory; one whose type has no descriptor
 * is refused, an enabled one is active at once (no activation conditions are evaluated). A type whose code is a
 * prototype bean named by the type id (a Capability) gets an instance per capability, told of its changes and active
 * while enabled and its activation condition holds (evaluated at each change; passivated during an update). The values
 * of a type's password fields are kept as secrets (their ids stored). The changes are posted as capability events
 * (after activation, before passivation, after an update, after removal). Properties that lack a required field of
 * the type's form, or that duplicate another capability of the type (its descriptor tells), are refused, and so is a
 * new capability that is not valid or fails to be created (a ValidationErrorsException, answered 400).
 */
package org.sonatype.nexus.capability;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.capability.CapabilityIdentity.capabilityIdentity;

@Component
public class CapabilityRegistry
    implements ApplicationContextAware
{
  private static final Logger log = LoggerFactory.getLogger(CapabilityRegistry.class);

  private final Map<CapabilityIdentity, Capability> capabilities = new java.util.concurrent.ConcurrentHashMap<>();

  private final Map<CapabilityIdentity, Boolean> active = new java.util.concurrent.ConcurrentHashMap<>();

  private ApplicationContext applicationContext;

  private final CapabilityDescriptorRegistry descriptorRegistry;

  private final List<CapabilityReference> references = new CopyOnWriteArrayList<>();

  /** The kept capabilities read at start and not loaded yet. */
  private final java.util.Set<CapabilityIdentity> kept = java.util.concurrent.ConcurrentHashMap.newKeySet();

  public CapabilityRegistry(final CapabilityDescriptorRegistry descriptorRegistry) {
    this.descriptorRegistry = descriptorRegistry;
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public Collection<CapabilityReference> get(final CapabilityReferenceFilter filter) {
    return references.stream()
        .filter(filter)
        .filter(reference -> filter.isIncludeNotExposed() || exposed(reference.context().type()))
        .toList();
  }

  private boolean exposed(final CapabilityType type) {
    CapabilityDescriptor descriptor = descriptorRegistry.get(type);
    return descriptor != null && descriptor.isExposed();
  }

  public CapabilityReference add(
      final CapabilityType type,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    if (descriptorRegistry.get(type) == null) {
      throw new IllegalArgumentException("Capability type not available: " + type);
    }
    validate(null, type, properties);
    CapabilityReference reference = reference(
        capabilityIdentity(UUID.randomUUID().toString()), type, enabled, notes, secrets(type, properties));
    references.add(reference);
    try {
      attach(reference);
    }
    catch (ValidationErrorsException e) {
      references.remove(reference);
      throw e;
    }
    keep(reference);
    return reference;
  }

  /**
   * The capability of the id.
   *
   * @throws CapabilityNotFoundException when there is none
   */
  public CapabilityReference get(final CapabilityIdentity id) {
    return references.stream().filter(reference -> reference.context().id().equals(id)).findFirst()
        .orElseThrow(() -> new CapabilityNotFoundException(id));
  }

  /**
   * Replaces the state of the capability of the id (its type stays).
   */
  public CapabilityReference update(
      final CapabilityIdentity id,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    CapabilityReference existing = get(id);
    validate(id, existing.context().type(), properties);
    passivate(existing);
    CapabilityType type = existing.context().type();
    CapabilityReference reference = reference(id, type, enabled, notes, secrets(type, properties));
    references.set(references.indexOf(existing), reference);
    attach(reference);
    keep(reference);
    return reference;
  }

  public CapabilityReference remove(final CapabilityIdentity id) {
    CapabilityReference existing = get(id);
    references.remove(existing);
    if (documents != null) {
      documents.delete(KIND, id.toString());
    }
    passivate(existing);
    Capability capability = capabilities.remove(id);
    active.remove(id);
    if (capability != null) {
      call(capability, "remove", capability::onRemove);
    }
    post(new CapabilityEvent.AfterRemove(existing));
    return existing;
  }

  /**
   * Removes a capability whether its type is shown to users or not.
   */
  public CapabilityReference removeNonExposed(final CapabilityIdentity id) {
    return remove(id);
  }

  /**
   * Every capability, exposed or not.
   */
  public Collection<? extends CapabilityReference> getAll() {
    return List.copyOf(references);
  }

  public CapabilityReference enable(final CapabilityIdentity id) {
    CapabilityContext context = get(id).context();
    return update(id, true, context.notes(), context.properties());
  }

  public CapabilityReference disable(final CapabilityIdentity id) {
    CapabilityContext context = get(id).context();
    return update(id, false, context.notes(), context.properties());
  }

  private static final String KIND = "capability";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept capabilities (made when first asked for, loaded by loadKept, at start).
   */
  @org.springframework.beans.factory.annotation.Autowired
  @SuppressWarnings("unchecked")
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.browse(KIND, Map.class).forEach((id, kept) -> references.add(reference(capabilityIdentity(id),
        CapabilityType.capabilityType((String) kept.get("type")), (Boolean) kept.get("enabled"),
        (String) kept.get("notes"), (Map<String, String>) kept.get("properties"))));
    references.forEach(reference -> kept.add(reference.context().id()));
    this.documents = documents;
  }

  /**
   * Loads the kept capabilities: made (a loaded capability is not told of a creation) and activated where enabled and
   * their condition holds, until no more can be (one may rest on another, a firewall audit on the IQ connection).
   */
  public void loadKept() {
    List<CapabilityReference> loading = references.stream()
        .filter(reference -> kept.contains(reference.context().id())).toList();
    loading.forEach(this::make);
    kept.clear();
    boolean activated = true;
    while (activated) {
      activated = false;
      for (CapabilityReference reference : loading) {
        CapabilityIdentity id = reference.context().id();
        Capability capability = capabilities.get(id);
        if (capability != null && reference.context().isEnabled() && !active.getOrDefault(id, false)
            && capability.activationCondition().isSatisfied()) {
          active.put(id, call(capability, "activate", capability::onActivate));
          if (active.get(id)) {
            activated = true;
            post(new CapabilityEvent.AfterActivated(reference));
          }
        }
      }
    }
  }

  /**
   * The capability of the type's code for the reference, made and told its context if it was not (null when the type
   * has no code).
   */
  private Capability make(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    return capabilities.computeIfAbsent(context.id(), id -> {
      Capability capability = createCapability(context.type());
      if (capability != null) {
        capability.init(context);
        active.put(id, false);
      }
      return capability;
    });
  }

  private void keep(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    if (documents != null) {
      Map<String, Object> document = new java.util.HashMap<>();
      document.put("type", context.type().toString());
      document.put("enabled", context.isEnabled());
      document.put("notes", context.notes());
      document.put("properties", context.properties());
      documents.save(KIND, context.id().toString(), document);
    }
  }

  /**
   * Makes (or tells) the capability of the type's code and activates it when enabled and its condition holds.
   */
  private void attach(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    Capability capability = capabilities.get(context.id());
    boolean updated = capability != null;
    if (capability == null) {
      capability = createCapability(context.type());
      if (capability == null) {
        return;
      }
      capability.init(context);
      capabilities.put(context.id(), capability);
      active.put(context.id(), false);
      try {
        if (!capability.validityCondition().isSatisfied()) {
          throw new IllegalArgumentException("its settings are not valid");
        }
        capability.onCreate();
      }
      catch (Exception e) {
        log.warn("Failed to create capability {}", capability, e);
        capabilities.remove(context.id());
        active.remove(context.id());
        throw new ValidationErrorsException("Capability " + context.type() + " could not be created: " + e.getMessage(),
            e);
      }
    }
    else {
      capability.init(context);
      call(capability, "update", capability::onUpdate);
    }
    if (context.isEnabled() && capability.activationCondition().isSatisfied()) {
      active.put(context.id(), call(capability, "activate", capability::onActivate));
      if (active.get(context.id())) {
        post(new CapabilityEvent.AfterActivated(reference));
      }
    }
    if (updated) {
      post(new CapabilityEvent.AfterUpdate(reference));
    }
  }

  /**
   * Refuses properties that lack a required field of the type's form or duplicate a capability of the type (other
   * than the one of the id).
   */
  private void validate(final CapabilityIdentity id, final CapabilityType type, final Map<String, String> properties) {
    CapabilityDescriptor descriptor = descriptorRegistry.get(type);
    Map<String, String> values = properties == null ? Map.of() : properties;
    ValidationErrorsException errors = new ValidationErrorsException();
    for (FormField<?> field : descriptor.formFields()) {
      String value = values.get(field.getId());
      if (field.isRequired() && (value == null || value.isBlank())) {
        errors.withError(field.getId(), field.getLabel() + " is required");
      }
    }
    if (errors.getErrors().isEmpty() && descriptor.isDuplicated(id == null ? null : id.toString(), values)) {
      errors.withError("*", "A capability of type " + type + " with these settings exists");
    }
    if (!errors.getErrors().isEmpty()) {
      throw errors;
    }
  }

  private void post(final CapabilityEvent event) {
    if (applicationContext != null) {
      applicationContext.getBean(org.sonatype.nexus.common.event.EventManager.class).post(event);
    }
  }

  private void passivate(final CapabilityReference reference) {
    CapabilityIdentity id = reference.context().id();
    Capability capability = capabilities.get(id);
    if (capability != null && Boolean.TRUE.equals(active.get(id))) {
      post(new CapabilityEvent.BeforePassivated(reference));
      active.put(id, false);
      call(capability, "passivate", capability::onPassivate);
    }
  }

  private Capability createCapability(final CapabilityType type) {
    String name = type.toString();
    if (applicationContext == null || !applicationContext.containsBean(name) || !applicationContext.isPrototype(name)
        || !applicationContext.isTypeMatch(name, Capability.class)) {
      return null;
    }
    return applicationContext.getBean(name, Capability.class);
  }

  private interface Action
  {
    void run() throws Exception;
  }

  private static boolean call(final Capability capability, final String action, final Action call) {
    try {
      call.run();
      return true;
    }
    catch (Exception e) {
      log.warn("Failed to {} capability {}", action, capability, e);
      return false;
    }
  }

  /**
   * The properties with the values of the type's password fields replaced by the ids of secrets holding them.
   */
  private Map<String, String> secrets(final CapabilityType type, final Map<String, String> properties) {
    CapabilityDescriptor descriptor = descriptorRegistry.get(type);
    if (properties == null || descriptor == null || applicationContext == null) {
      return properties;
    }
    Map<String, String> result = new java.util.HashMap<>(properties);
    SecretsService secretsService = applicationContext.getBean(SecretsService.class);
    descriptor.formFields().stream().filter(PasswordFormField.class::isInstance).map(field -> field.getId())
        .filter(id -> result.get(id) != null && secretsService.from(result.get(id)) == null)
        .forEach(id -> result.put(id, secretsService.encrypt("capability", result.get(id).toCharArray(), null).getId()));
    return result;
  }

  private CapabilityReference reference(
      final CapabilityIdentity id,
      final CapabilityType type,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    // a property without a value is not set
    Map<String, String> props = properties == null ? Map.of()
        : Map.copyOf(com.google.common.collect.Maps.filterValues(properties, java.util.Objects::nonNull));
    CapabilityContext context = new CapabilityContext()
    {
      @Override
      public CapabilityIdentity id() {
        return id;
      }

      @Override
      public CapabilityType type() {
        return type;
      }

      @Override
      public String notes() {
        return notes;
      }

      @Override
      public Map<String, String> properties() {
        return props;
      }

      @Override
      public boolean isEnabled() {
        return enabled;
      }

      @Override
      public boolean isActive() {
        return enabled && active.getOrDefault(id, !capabilities.containsKey(id));
      }

      @Override
      public boolean hasFailure() {
        return false;
      }

      @Override
      public Exception failure() {
        return null;
      }

      @Override
      public String failingAction() {
        return null;
      }
    };
    return new CapabilityReference()
    {
      @Override
      public CapabilityContext context() {
        return context;
      }

      @Override
      public Capability capability() {
        return kept.contains(id) ? make(this) : capabilities.get(id);
      }
    };
  }
}
