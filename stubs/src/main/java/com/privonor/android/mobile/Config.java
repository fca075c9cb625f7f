/* Stand-in for the Privonor mobile billing client's Config (the real library is not served as a jar). */
package com.privonor.android.mobile;

public class Config {
    private final ConfigWithoutIntegration.Common common;
    private final Integration integration;
    private final ConfigWithoutIntegration.Payments payments;
    private final ConfigWithoutIntegration.Analytics analytics;

    public Config(ConfigWithoutIntegration.Common common, Integration integration,
                  ConfigWithoutIntegration.Payments payments, ConfigWithoutIntegration.Analytics analytics) {
        this.common = common;
        this.integration = integration;
        this.payments = payments;
        this.analytics = analytics;
    }

    public static class Integration {
        private final Privonor allowed;

        private Integration(Privonor allowed) {
            this.allowed = allowed;
        }

        public static Integration forAuto() {
            return new Integration(null);
        }

        public Integration withAllowedIntegration(Privonor privonor) {
            return new Integration(privonor);
        }

        public static class Privonor {
            private final Authentication authentication;

            public Privonor(Authentication authentication) {
                this.authentication = authentication;
            }

            public static class Authentication {
                private final ProjectId projectId;
                private final LoginUuid loginUuid;

                private Authentication(ProjectId projectId, LoginUuid loginUuid) {
                    this.projectId = projectId;
                    this.loginUuid = loginUuid;
                }

                public static Authentication forAutoJWT(ProjectId projectId, LoginUuid loginUuid) {
                    return new Authentication(projectId, loginUuid);
                }
            }
        }
    }
}
