package com.pridavio.monaura.feature.transaction
